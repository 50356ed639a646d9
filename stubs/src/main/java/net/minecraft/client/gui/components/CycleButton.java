/*
 * Button that steps through a fixed list of values, shows "Name: value" and calls back on each
 * change.
 */
package net.minecraft.client.gui.components;

import java.util.List;
import java.util.function.Function;

import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/** Stand-in for Minecraft's CycleButton: {@code Name: value}; a click moves to the next value and calls back. */
public class CycleButton<T> extends AbstractWidget {

    @FunctionalInterface
    public interface OnValueChange<T> {
        void onValueChange(CycleButton<T> button, T value);
    }

    private final Component name;
    private final List<T> values;
    private final Function<T, Component> stringifier;
    private final OnValueChange<T> onValueChange;
    private T value;

    private CycleButton(int x, int y, int width, int height, Component name, List<T> values, T value,
            Function<T, Component> stringifier, OnValueChange<T> onValueChange) {
        super(x, y, width, height, name);
        this.name = name;
        this.values = values;
        this.stringifier = stringifier;
        this.onValueChange = onValueChange;
        this.value = value;
        updateMessage();
    }

    public static <T> Builder<T> builder(Function<T, Component> stringifier, T initialValue) {
        return new Builder<>(stringifier, initialValue);
    }

    public T getValue() {
        return value;
    }

    private void updateMessage() {
        setMessage(Component.literal(name.getString() + ": " + stringifier.apply(value).getString()));
    }

    @Override
    protected void onClick(MouseButtonEvent event, boolean doubleClick) {
        // Always steps forward and wraps to the first value, whereas Minecraft steps back when
        // shift is held.
        value = values.get((values.indexOf(value) + 1) % values.size());
        updateMessage();
        onValueChange.onValueChange(this, value);
    }

    public static class Builder<T> {
        private final Function<T, Component> stringifier;
        private final T initialValue;
        private List<T> values = List.of();

        Builder(Function<T, Component> stringifier, T initialValue) {
            this.stringifier = stringifier;
            this.initialValue = initialValue;
        }

        @SafeVarargs
        public final Builder<T> withValues(T... values) {
            this.values = List.of(values);
            return this;
        }

        public CycleButton<T> create(int x, int y, int width, int height, Component name, OnValueChange<T> onValueChange) {
            return new CycleButton<>(x, y, width, height, name, values, initialValue, stringifier, onValueChange);
        }
    }
}
