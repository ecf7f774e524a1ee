/*
 * Adds a button to the vanilla options screen that opens GeostepSettingsScreen, and keeps it
 * placed just below the field-of-view slider. The init handler adds the button at most once and
 * then positions it. The render and mouse-press handlers position it again each time, so it
 * follows widgets that moved after init. Placement tries candidate rows, widths and sideways
 * offsets until a rectangle clears every other visible widget with a 2-pixel margin. If nothing
 * fits, the button is hidden.
 */
package dev.verdant.layers.client;

import java.util.ArrayList;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.options.OptionsScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ScreenEvent;

@EventBusSubscriber(modid = "verdantlayers", value = Dist.CLIENT)
public final class GeostepOptionsButton {
    private GeostepOptionsButton() {
    }

    /**
     * LOWEST priority makes this run after higher-priority handlers of the same event, so widgets
     * they add are already in the child list.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void addSettingsButton(ScreenEvent.Init.Post event) {
        if (event.getScreen() instanceof OptionsScreen screen) {
            // The instanceof check keeps at most one EntryButton among the screen's children if
            // this event fires while one is already present.
            if (screen.children().stream().noneMatch(EntryButton.class::isInstance))
                event.addListener(new EntryButton(screen));
            reposition(screen);
        }
    }

    /**
     * Repositioning before every frame keeps the button clear of widgets that changed position or
     * visibility since init.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void beforeRender(ScreenEvent.Render.Pre event) {
        if (event.getScreen() instanceof OptionsScreen screen)
            reposition(screen);
    }

    /**
     * Repositioning before a click makes the button's hit box match where it will be drawn, even
     * if no frame has run since a layout change.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void beforeClick(ScreenEvent.MouseButtonPressed.Pre event) {
        if (event.getScreen() instanceof OptionsScreen screen)
            reposition(screen);
    }

    /**
     * The FOV widget is found by the translation key in its message, not by its type. Every other
     * visible widget becomes an obstacle, and the button itself is excluded from the obstacles.
     */
    public static void reposition(OptionsScreen screen) {
        EntryButton entry = null;
        AbstractWidget fov = null;
        ArrayList<AbstractWidget> obstacles = new ArrayList<>();
        for (GuiEventListener child : screen.children())
            if (child instanceof AbstractWidget widget) {
                if (widget instanceof EntryButton own)
                    entry = own;
                else if (widget.visible) {
                    obstacles.add(widget);
                    if (translation(widget.getMessage(), "options.fov"))
                        fov = widget;
                }
            }
        // Without the FOV slider there is no anchor, so the button keeps its last position and
        // visibility.
        if (entry == null || fov == null) return;
        // The button is never wider than 150 or than the FOV slider, so a 120-wide slider gives a
        // desired width of 120.
        int desiredWidth = Math.min(150, fov.getWidth());
        int startY = fov.getBottom() + 4;
        // Try a few rows below the FOV slider, shrinking the button and sliding it sideways until it fits
        for (int y = startY; y <= Math.min(screen.height - 24, startY + 44); y += 22) {
            // Widths are tried from widest to narrowest, and any wider than desired are skipped.
            // For example, a desiredWidth of 80 tries 80, then 72, then 20.
            for (int width : new int[]{desiredWidth, 100, 72, 20}) {
                if (width > desiredWidth) continue;
                // The first guess lines up with the slider's left edge, clamped to keep 4 pixels
                // from both screen edges.
                int preferredX = Math.max(4, Math.min(fov.getX(), screen.width - width - 4));
                if (free(preferredX, y, width, 20, obstacles)) {
                    place(entry, preferredX, y, width);
                    return;
                }
                // The search first scans right in 4-pixel steps, then left, so the nearest free
                // spot on the current side is used.
                for (int x = preferredX + 4; x + width <= screen.width - 4; x += 4)
                    if (free(x, y, width, 20, obstacles)) {
                        place(entry, x, y, width);
                        return;
                    }
                for (int x = preferredX - 4; x >= 4; x -= 4)
                    if (free(x, y, width, 20, obstacles)) {
                        place(entry, x, y, width);
                        return;
                    }
            }
        }
        // The button is hidden only when no row and width fit. place() makes it visible again
        // after a later successful search.
        entry.visible = false;
    }

    private static void place(EntryButton entry, int x, int y, int width) {
        entry.visible = true;
        entry.setPosition(x, y);
        entry.setWidth(width);
    }

    /**
     * Checks for overlap against each obstacle grown by 2 pixels on every side. A candidate at x
     * 201 next to a widget whose right edge is 200 is blocked, because 201 < 202.
     */
    private static boolean free(int x, int y, int width, int height, Iterable<AbstractWidget> obstacles) {
        for (AbstractWidget widget : obstacles)
            if (x < widget.getRight() + 2 && x + width > widget.getX() - 2
                    && y < widget.getBottom() + 2 && y + height > widget.getY() - 2)
                return false;
        return true;
    }

    /**
     * Matches the key at any depth: in this component, in translation arguments that are
     * themselves components, or in siblings. A slider caption wrapped as an argument of another
     * translation still counts.
     */
    private static boolean translation(Component text, String key) {
        if (text.getContents() instanceof TranslatableContents translated) {
            if (translated.getKey().equals(key)) return true;
            for (Object argument : translated.getArgs())
                if (argument instanceof Component nested && translation(nested, key)) return true;
        }
        for (Component sibling : text.getSiblings())
            if (translation(sibling, key)) return true;
        return false;
    }

    private static final class EntryButton extends Button {
        EntryButton(OptionsScreen parent) {
            // The parent is passed on, so closing the settings screen returns to this options
            // screen.
            super(0, 0, 150, 20, Component.translatable("geostep.settings.open"),
                    button -> Minecraft.getInstance().setScreen(new GeostepSettingsScreen(parent)), DEFAULT_NARRATION);
            setTooltip(Tooltip.create(Component.translatable("geostep.settings.open.tooltip")));
        }

        @Override
        public void renderString(GuiGraphics graphics, Font font, int color) {
            // Widths under 72 occur only with the 20-wide fallback. There the label cannot fit, so
            // a single centred letter is drawn instead, 6 pixels below the button's top.
            if (getWidth() < 72)
                graphics.drawCenteredString(font, Component.literal("G"), getX() + getWidth() / 2, getY() + 6, color);
            else
                super.renderString(graphics, font, color);
        }
    }
}
