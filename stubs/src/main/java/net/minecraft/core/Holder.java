package net.minecraft.core;

import net.minecraft.resources.Identifier;

/** Stand-in for Minecraft's Holder: a reference to a registered value. */
public interface Holder<T> {

    T value();

    /** A value held under its registry key. */
    final class Reference<T> implements Holder<T> {
        private final Identifier key;
        private final T value;

        Reference(Identifier key, T value) {
            this.key = key;
            this.value = value;
        }

        public Identifier key() {
            return key;
        }

        @Override
        public T value() {
            // Always bound here; Minecraft throws on an unbound value.
            return value;
        }
    }
}
