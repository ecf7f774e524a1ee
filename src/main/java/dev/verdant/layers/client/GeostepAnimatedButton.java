/*
 * Draws a standard button whose hover highlight fades in and out over time instead of switching at
 * once. Each frame eases hoverProgress toward 1 while the button is active and hovered or focused,
 * and toward 0 otherwise. It then draws the normal button and overlays an outline and an underline
 * bar, both scaled by that progress.
 */
package dev.verdant.layers.client;

import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

public class GeostepAnimatedButton extends Button {

    protected float hoverProgress;

    private long previousFrame;

    public GeostepAnimatedButton(final int x, final int y, final int width, final int height, final Component message, final OnPress onPress) {
        super(x, y, width, height, message, onPress, DEFAULT_NARRATION);
    }

    @Override
    protected void renderWidget(final GuiGraphics graphics, final int mouseX, final int mouseY, final float partialTicks) {
        final long now = Util.getMillis();
        // The first frame uses a zero step, and gaps longer than 50 ms are capped so that a stall
        // doesn't make the fade jump.
        final float delta = this.previousFrame == 0L ? 0.0F : Math.min(0.05F, (now - this.previousFrame) / 1000.0F);
        this.previousFrame = now;

        final float target = this.active && this.isHoveredOrFocused() ? 1.0F : 0.0F;
        // Exponential easing: a 16 ms frame gives a factor of 0.224, so progress moves from 0 to
        // about 0.22 toward a target of 1.
        this.hoverProgress += (target - this.hoverProgress) * Math.min(1.0F, delta * 14.0F);

        super.renderWidget(graphics, mouseX, mouseY, partialTicks);

        final int alpha = Mth.clamp((int) (this.hoverProgress * 170.0F), 0, 170);
        if (alpha > 0) {
            graphics.renderOutline(this.getX(), this.getY(), this.getWidth(), this.getHeight(), (alpha << 24) | 0xE5F0D8);
            graphics.fill(this.getX() + 2, this.getBottom() - 2,
                    this.getX() + 2 + (int) ((this.getWidth() - 4) * this.hoverProgress),
                    this.getBottom() - 1, (alpha << 24) | 0xB4C99E);
        }
    }

    // Draws a small three-step staircase icon.
    static void steps(final GuiGraphics graphics, final int x, final int y, final int color) {
        graphics.fill(x, y + 7, x + 12, y + 10, color);
        graphics.fill(x + 3, y + 3, x + 12, y + 6, color);
        graphics.fill(x + 7, y, x + 12, y + 2, color);
    }
}
