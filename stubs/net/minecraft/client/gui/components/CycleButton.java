// Stand-in for Minecraft (written from this mod's callers): a button that steps through a list of values.
package net.minecraft.client.gui.components;

import java.util.List;
import java.util.function.Function;

import net.minecraft.network.chat.Component;

public class CycleButton<T> extends AbstractWidget {
    private final Component name;
    private final List<T> values;
    private final Function<T, Component> valueText;
    private final Function<T, Tooltip> tooltip;
    private final OnValueChange<T> onValueChange;
    private T value;

    CycleButton(int x, int y, int width, int height, Component name, List<T> values, T value, Function<T, Component> valueText,
            Function<T, Tooltip> tooltip, OnValueChange<T> onValueChange) {
        // The message stays the bare name here, and valueText is never applied. Minecraft sets it
        // to "name: value" and refreshes it on each press.
        super(x, y, width, height, name);
        this.name = name;
        this.values = values;
        this.valueText = valueText;
        this.tooltip = tooltip;
        this.onValueChange = onValueChange;
        this.value = value;
        setTooltip(tooltip.apply(value));
    }

    /** A press steps to the next value, after the last to the first. */
    public void onPress() {
        // This always steps forward, unlike Minecraft, which steps backward when Shift is held.
        value = values.get((values.indexOf(value) + 1) % values.size());
        setTooltip(tooltip.apply(value));
        onValueChange.onValueChange(this, value);
    }

    @Override public void onClick(double mouseX, double mouseY) { onPress(); }

    public static <T> Builder<T> builder(Function<T, Component> valueText) { return new Builder<>(valueText); }

    public static Builder<Boolean> onOffBuilder(boolean initial) {
        return new Builder<Boolean>(on -> Component.translatable(on ? "options.on" : "options.off")).withValues(true, false).withInitialValue(initial);
    }

    @FunctionalInterface
    public interface OnValueChange<T> {
        void onValueChange(CycleButton<T> button, T value);
    }

    public static class Builder<T> {
        private final Function<T, Component> valueText;
        private List<T> values = List.of();
        private T initial;
        private Function<T, Tooltip> tooltip = value -> null;

        Builder(Function<T, Component> valueText) { this.valueText = valueText; }

        @SafeVarargs
        public final Builder<T> withValues(T... values) { this.values = List.of(values); return this; }
        public Builder<T> withInitialValue(T value) { initial = value; return this; }
        public Builder<T> withTooltip(Function<T, Tooltip> tooltip) { this.tooltip = tooltip; return this; }

        public CycleButton<T> create(int x, int y, int width, int height, Component name, OnValueChange<T> onValueChange) {
            return new CycleButton<>(x, y, width, height, name, values, initial == null ? values.getFirst() : initial, valueText, tooltip, onValueChange);
        }
    }
}
