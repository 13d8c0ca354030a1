// Stand-in for Minecraft's net.minecraft.client.resources.language.I18n, written from the mod's callers.
package net.minecraft.client.resources.language;

import java.util.HashMap;
import java.util.Map;

/** Translations loaded by the host; a key with none comes back as itself, formatted with its arguments. */
public final class I18n {
    private I18n() {}

    private static final Map<String, String> LANGUAGE = new HashMap<>();

    public static void load(Map<String, String> entries) { LANGUAGE.putAll(entries); }

    public static String get(String key, Object... args) {
        String pattern = LANGUAGE.getOrDefault(key, key);
        try { return args.length == 0 ? pattern : String.format(pattern, args); }
        catch (java.util.IllegalFormatException e) { return "Format error: " + pattern; }
    }
    public static boolean exists(String key) { return LANGUAGE.containsKey(key); }
}
