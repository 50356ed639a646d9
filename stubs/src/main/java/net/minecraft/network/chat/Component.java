package net.minecraft.network.chat;

import net.minecraft.client.resources.language.I18n;

/** Stand-in for Minecraft's Component: a literal text, or a key resolved through the language. */
public final class Component {

    private final String text;
    private final boolean translatable;

    private Component(String text, boolean translatable) {
        this.text = text;
        this.translatable = translatable;
    }

    public static Component literal(String text) {
        return new Component(text, false);
    }

    public static Component translatable(String key) {
        return new Component(key, true);
    }

    public String getString() {
        return translatable ? I18n.get(text) : text;
    }

    @Override
    public String toString() {
        // Gives plain text, unlike Minecraft, whose toString prints a debug form.
        return getString();
    }
}
