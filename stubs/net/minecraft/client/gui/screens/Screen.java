// Stand-in for Minecraft (written from this mod's callers): a screen: its title, size, font and widgets.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;

public abstract class Screen {
    protected final Component title;
    protected Minecraft minecraft;
    protected Font font;
    public int width, height;
    /** The widgets added by init, in order. */
    public final List<AbstractWidget> renderables = new ArrayList<>();
    private final List<GuiEventListener> children = new ArrayList<>();

    protected Screen(Component title) { this.title = title; }

    /** Lays the screen out for that size: the widgets are made afresh, then mods add theirs (NeoForge's init event). */
    public final void init(Minecraft minecraft, int width, int height) {
        this.minecraft = minecraft;
        this.font = new Font();
        this.width = width;
        this.height = height;
        renderables.clear();
        children.clear();
        init();
        NeoForge.EVENT_BUS.post(new ScreenEvent.Init.Post(this, listener -> {
            if (listener instanceof AbstractWidget widget) renderables.add(widget);
            children.add(listener);
        }));
    }

    public List<? extends GuiEventListener> children() { return children; }

    protected void init() { }

    protected <T extends AbstractWidget> T addRenderableWidget(T widget) {
        renderables.add(widget);
        children.add(widget);
        return widget;
    }

    /** The widgets draw themselves; the stand-in's widgets have nothing to draw. */
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) { }

    /** The first child that takes the click. */
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        for (GuiEventListener child : children) if (child.mouseClicked(mouseX, mouseY, button)) return true;
        return false;
    }

    public void onClose() { minecraft.setScreen(null); }
}
