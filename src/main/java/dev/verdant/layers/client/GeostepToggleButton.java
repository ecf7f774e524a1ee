/*
 * An on/off switch of fixed 76x22 size, built on the animated button. Each press flips the
 * boolean, rebuilds the label-and-state message and passes the new value to the consumer.
 * Rendering replaces the centred text with an on/off word at the left and a small track at the
 * right, whose knob slides toward the current state on its own timer.
 */
package dev.verdant.layers.client;

import java.util.function.Consumer;

import net.minecraft.Util;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

public final class GeostepToggleButton extends GeostepAnimatedButton {

    private final Component label;
    private final Consumer<Boolean> changed;
    private boolean value;
    private float position;
    /**
     * This timer is separate from the superclass's private one, so the knob and hover animations
     * each keep their own frame time.
     */
    private long previousFrame;

    public GeostepToggleButton(final Component label, final boolean initial, final Consumer<Boolean> changed) {
        // The no-op handler is never invoked, because onPress is overridden below.
        super(0, 0, 76, 22, Component.empty(), button -> {});
        this.label = label;
        this.changed = changed;
        this.value = initial;
        this.position = initial ? 1.0F : 0.0F;
        this.updateMessage();
    }

    public Boolean getValue() {
        return this.value;
    }

    @Override
    public void onPress() {
        this.value = !this.value;
        this.updateMessage();
        this.changed.accept(this.value);
    }

    private void updateMessage() {
        this.setMessage(Component.translatable("options.generic_value", this.label, Component.translatable(this.value ? "options.on" : "options.off")));
    }

    @Override
    public void renderString(final GuiGraphics graphics, final Font font, final int color) {
        final long now = Util.getMillis();
        final float delta = this.previousFrame == 0L ? 0.0F : Math.min(0.05F, (now - this.previousFrame) / 1000.0F);
        this.previousFrame = now;
        // The knob eases toward 1 when on, at rate 16. The expression position * 10 gives a 0 to
        // 10 pixel offset, so the 8-pixel knob stays within the track's inner span of 2 to 20.
        this.position += ((this.value ? 1 : 0) - this.position) * Math.min(1.0F, delta * 16.0F);

        final int switchX = this.getRight() - 29;
        final int switchY = this.getY() + 5;
        graphics.fill(switchX, switchY, switchX + 22, switchY + 12, 0xFF171A17);
        graphics.renderOutline(switchX, switchY, 22, 12, this.value ? 0xFF9EAF8A : 0xFF73776F);
        final int knobX = switchX + 2 + Mth.floor(this.position * 10.0F);
        graphics.fill(knobX, switchY + 2, knobX + 8, switchY + 10, this.value ? 0xFFD1DEC0 : 0xFFB0B1AA);
        graphics.fill(knobX, switchY + 2, knobX + 8, switchY + 3, 0xFFEDF0E6);
        graphics.drawString(font, Component.translatable(this.value ? "options.on" : "options.off"), this.getX() + 9, this.getY() + 7, color, true);
    }
}
