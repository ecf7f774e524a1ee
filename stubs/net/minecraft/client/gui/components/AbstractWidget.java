// Stand-in for Minecraft (written from this mod's callers): a widget: bounds, message, whether it can be used, hover text.
package net.minecraft.client.gui.components;

import java.time.Duration;

import net.minecraft.network.chat.Component;

public abstract class AbstractWidget {
    public int x, y, width, height;
    public boolean active = true;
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
    public void setTooltip(Tooltip tooltip) { this.tooltip = tooltip; }
    public void setTooltipDelay(Duration delay) { tooltipDelay = delay; }
}
