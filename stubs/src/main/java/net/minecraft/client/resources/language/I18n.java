package net.minecraft.client.resources.language;

import java.util.Map;

/** Stand-in for Minecraft's I18n: the texts of the loaded mods' {@code assets/<id>/lang/en_us.json}. */
public final class I18n {

    private static Map<String, String> language = Map.of();

    private I18n() {}

    public static void setLanguage(Map<String, String> texts) {
        language = Map.copyOf(texts);
    }

    /** The text of a key (the key itself when missing), formatted with the arguments. */
    public static String get(String key, Object... args) {
        String text = language.getOrDefault(key, key);
        // Unlike the game, a bad format throws here.
        return args.length == 0 ? text : String.format(text, args);
    }
}
