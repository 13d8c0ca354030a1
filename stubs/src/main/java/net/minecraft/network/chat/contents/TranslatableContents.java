// Stand-in for Minecraft's net.minecraft.network.chat.contents.TranslatableContents, written from the mod's callers.
package net.minecraft.network.chat.contents;

import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentContents;

import java.util.Arrays;
import java.util.IllegalFormatException;
import java.util.Objects;

public final class TranslatableContents implements ComponentContents {
    private final String key;
    private final String fallback;
    private final Object[] args;

    public TranslatableContents(String key, String fallback, Object[] args) {
        this.key = key;
        this.fallback = fallback;
        this.args = args;
    }

    public String getKey() { return key; }
    public String getFallback() { return fallback; }
    public Object[] getArgs() { return args; }

    @Override
    public String text() {
        String pattern = Language.getInstance().getOrDefault(key, fallback != null ? fallback : key);
        if (args.length == 0) return pattern;
        Object[] plain = new Object[args.length];
        for (int i = 0; i < args.length; i++) plain[i] = args[i] instanceof Component c ? c.getString() : String.valueOf(args[i]);
        // A key with no text (the host's own, whose language file isn't here) shows with its arguments.
        if (fallback == null && !Language.getInstance().has(key)) return key + Arrays.toString(plain);
        try {
            // Turns %d and %1$d placeholders into %s so they take the argument text, unlike
            // Minecraft, which accepts only %s-style placeholders and %% and shows the raw pattern
            // for any other.
            return String.format(pattern.replaceAll("%(\\d+\\$)?d", "%$1s"), plain);
        } catch (IllegalFormatException e) {
            return pattern;
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TranslatableContents t && key.equals(t.key) && Objects.equals(fallback, t.fallback) && Arrays.equals(args, t.args);
    }

    @Override
    public int hashCode() { return Objects.hash(key, fallback, Arrays.hashCode(args)); }

    @Override
    public String toString() { return "translation{key='" + key + "', args=" + Arrays.toString(args) + "}"; }
}
