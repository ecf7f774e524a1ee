// Stand-in for Minecraft (written from this mod's callers): a widget: bounds, message, whether it can be used, hover text.
package net.minecraft.client.gui.components;

import java.time.Duration;

import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;

public abstract class AbstractWidget implements GuiEventListener {
    public int x, y, width, height;
    public boolean active = true;
    public boolean visible = true;
    /** Whether the pointer is over it (set where it is drawn). */
    protected boolean isHovered;
    private Component message;
    private Tooltip tooltip;
    private Duration tooltipDelay = Duration.ZERO;

    protected AbstractWidget(int x, int y, int width, int height, Component message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    public void setMessage(Component message) { this.message = message; }
    public Component getMessage() { return message; }
    public int getX() { return x; }
    public int getY() { return y; }
    public int getWidth() { return width; }
    public int getHeight() { return height; }
    public int getRight() { return x + width; }
    public int getBottom() { return y + height; }
    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }
    public void setWidth(int width) { this.width = width; }
    public boolean isHoveredOrFocused() { return isHovered; }

    /** A left click inside a usable, shown widget is taken. */
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (!active || !visible || button != 0 || mouseX < x || mouseY < y || mouseX >= getRight() || mouseY >= getBottom()) return false;
        onClick(mouseX, mouseY);
        return true;
    }

    public void onClick(double mouseX, double mouseY) { }
    public void setTooltip(Tooltip tooltip) { this.tooltip = tooltip; }
    public void setTooltipDelay(Duration delay) { tooltipDelay = delay; }
}
