// Stand-in for Minecraft's net.minecraft.client.resources.language.I18n, written from the mod's callers.
package net.minecraft.client.resources.language;

import net.minecraft.locale.Language;

/** Translations of the language the client loaded; a key with none comes back as itself, formatted with its arguments. */
public final class I18n {
    private I18n() {}

    public static String get(String key, Object... args) {
        String pattern = Language.getInstance().getOrDefault(key);
        try { return args.length == 0 ? pattern : String.format(pattern, args); }
        catch (java.util.IllegalFormatException e) { return "Format error: " + pattern; }
    }
    public static boolean exists(String key) { return Language.getInstance().has(key); }
}
