/*
 * Stand-in for Minecraft's CycleButton, which can't be had here (plain; see README): a click steps
 * to the next value (after the last comes the first) and reports it to the change callback.
 */
package net.minecraft.client.gui.components;

import java.util.List;
import java.util.function.Function;

import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * A button that cycles through a list of values. Its message reads "caption: value", or only the
 * value's text when built with displayOnlyValue.
 */
public class CycleButton<T> extends AbstractWidget {
    private final Component caption;
    private final List<T> values;
    private final Function<T, Component> valueText;
    @Nullable
    private final Function<T, Tooltip> tooltip;
    private final boolean onlyValue;
    private final OnValueChange<T> onValueChange;
    private T value;

    private CycleButton(int x, int y, int width, int height, Component caption, List<T> values,
                        T value, Function<T, Component> valueText, @Nullable Function<T, Tooltip> tooltip,
                        boolean onlyValue, OnValueChange<T> onValueChange) {
        super(x, y, width, height, caption);
        this.caption = caption;
        this.values = values;
        this.valueText = valueText;
        this.tooltip = tooltip;
        this.onlyValue = onlyValue;
        this.onValueChange = onValueChange;
        setValue(value);
    }

    public static <T> Builder<T> builder(Function<T, Component> valueText) {
        return new Builder<>(valueText);
    }

    /** Cycles between on and off, starting at {@code initial}. */
    public static Builder<Boolean> onOffBuilder(boolean initial) {
        return new Builder<Boolean>(on -> on
                ? Component.translatableWithFallback("options.on", "ON")
                : Component.translatableWithFallback("options.off", "OFF"))
                .withValues(List.of(true, false))
                .withInitialValue(initial);
    }

    /** Shows {@code value} without calling the change callback. */
    public void setValue(T value) {
        this.value = value;
        Component text = valueText.apply(value);
        setMessage(onlyValue ? text
                : Component.translatableWithFallback("options.generic_value", "%s: %s", caption, text));
        if (tooltip != null) {
            setTooltip(tooltip.apply(value));
        }
    }

    @Override
    public void onClick(double mouseX, double mouseY) {
        T next = values.get((values.indexOf(value) + 1) % values.size());
        setValue(next);
        onValueChange.onValueChange(this, next);
    }

    /** Told each value a click moves to. */
    public interface OnValueChange<T> {
        void onValueChange(CycleButton<T> button, T value);
    }

    /** Builds a cycle button from its values, starting value, tooltips and bounds. */
    public static final class Builder<T> {
        private final Function<T, Component> valueText;
        private List<T> values = List.of();
        @Nullable
        private T initialValue;
        @Nullable
        private Function<T, Tooltip> tooltip;
        private boolean onlyValue;

        private Builder(Function<T, Component> valueText) {
            this.valueText = valueText;
        }

        public Builder<T> withValues(List<T> values) {
            this.values = List.copyOf(values);
            return this;
        }

        public Builder<T> withValues(T[] values) {
            return withValues(List.of(values));
        }

        public Builder<T> withInitialValue(T value) {
            this.initialValue = value;
            return this;
        }

        /** The tooltip for each value. */
        public Builder<T> withTooltip(Function<T, Tooltip> tooltip) {
            this.tooltip = tooltip;
            return this;
        }

        /** The message shows the value's text alone, without the caption. */
        public Builder<T> displayOnlyValue() {
            this.onlyValue = true;
            return this;
        }

        /** The button, starting at the initial value (the first value when none was given). */
        public CycleButton<T> create(int x, int y, int width, int height, Component caption,
                                     OnValueChange<T> onValueChange) {
            return new CycleButton<>(x, y, width, height, caption, values,
                    initialValue != null ? initialValue : values.get(0), valueText, tooltip, onlyValue,
                    onValueChange);
        }
    }
}
