// Stand-in for Minecraft (written from this mod's callers): the Options screen; the stand-in lays out its FOV slider only.
package net.minecraft.client.gui.screens.options;

import net.minecraft.client.Options;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class OptionsScreen extends Screen {
    private final Options options;

    public OptionsScreen(Screen lastScreen, Options options) {
        super(Component.translatable("options.title"));
        this.options = options;
    }

    @Override
    protected void init() {
        // The FOV slider heads the left column; its label is "FOV: <value>".
        addRenderableWidget(new AbstractWidget(width / 2 - 155, 42, 150, 20, Component.translatable("options.generic_value",
                Component.translatable("options.fov"), Component.literal(String.valueOf(options.fov().get())))) { });
    }
}
