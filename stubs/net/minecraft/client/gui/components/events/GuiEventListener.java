// Stand-in for Minecraft (written from this mod's callers): a part of a screen that takes input.
package net.minecraft.client.gui.components.events;

public interface GuiEventListener {
    /** True when it took the click. */
    default boolean mouseClicked(double mouseX, double mouseY, int button) { return false; }
}
