/*
 * Validates Vault filter entries and decides whether an item id passes a whitelist and a
 * blacklist. Item entries are matched as glob patterns, and '#' entries are resolved by a tag
 * predicate supplied by the caller.
 */
package com.dorrolia.scorchedarchitect.core;

import java.util.List;

/**
 * Loader-independent validation and ordered matching for Vault item filters. Entries are either a
 * namespaced item identifier, which may contain '*' wildcards, a namespaced tag identifier
 * prefixed by '#', or the lone wildcard "*".
 */
public final class ItemFilterRules {
    private ItemFilterRules() {
    }

    /**
     * Accepts one side of an id: non-empty, with only lowercase letters, digits, '_', '-' and '.',
     * plus '/' on the path side and '*' only when wildcards are allowed.
     */
    private static boolean part(String s, boolean path, boolean wildcard) {
        if (s.isEmpty()) return false;
        for (char c : s.toCharArray()) {
            if (!(c >= 'a' && c <= 'z' || c >= '0' && c <= '9' || c == '_' || c == '-' || c == '.'
                || path && c == '/' || wildcard && c == '*')) return false;
        }
        return true;
    }

    /** Checks the form of one filter entry. */
    public static boolean valid(Object value) {
        // The 160-character limit is checked before trimming, so surrounding spaces count toward
        // it.
        if (!(value instanceof String s) || s.length() > 160) return false;
        s = s.trim();
        if (s.equals("*")) return true;
        boolean tag = s.startsWith("#");
        // Tag entries never allow '*', because the wildcard flag is passed as !tag.
        if (tag) s = s.substring(1);
        int i = s.indexOf(':');
        // Exactly one colon with a non-empty namespace is required, so "minecraft:stone" passes
        // while ":stone" and "a:b:c" fail.
        return i > 0 && i == s.lastIndexOf(':') && part(s.substring(0, i), false, !tag)
            && part(s.substring(i + 1), true, !tag);
    }

    public static boolean itemId(String s) {
        return s != null && !s.startsWith("#") && s.indexOf('*') < 0 && valid(s);
    }

    private static boolean glob(String p, String s) {
        // A '*' matches any run, including none. On a mismatch, the span of the last star grows by
        // one character and matching resumes, so "minecraft:*_log" matches "minecraft:oak_log".
        int pi = 0, i = 0, star = -1, retry = 0;
        while (i < s.length()) {
            if (pi < p.length() && p.charAt(pi) == s.charAt(i)) { pi++; i++; }
            else if (pi < p.length() && p.charAt(pi) == '*') { star = pi++; retry = i; }
            else if (star >= 0) { pi = star + 1; i = ++retry; }
            else return false;
        }
        while (pi < p.length() && p.charAt(pi) == '*') pi++;
        // Trailing stars may match nothing, so "a*" matches "a".
        return pi == p.length();
    }

    private static boolean matches(String id, String raw, java.util.function.Predicate<String> tag) {
        String r = raw.trim();
        // Entries are trimmed but not validated here. Tag entries pass the name without '#' to the
        // predicate.
        return r.startsWith("#") ? tag.test(r.substring(1)) : glob(r, id);
    }

    public static boolean allowed(String id, List<? extends String> white, List<? extends String> black,
                                  java.util.function.Predicate<String> tag) {
        // When both lists are empty every id passes, even a malformed one.
        if (white.isEmpty() && black.isEmpty()) return true;
        if (!itemId(id)) return false;
        // The blacklist wins: an id matching both lists is rejected.
        for (String r : black) if (matches(id, r, tag)) return false;
        // An empty whitelist admits anything not blacklisted.
        if (white.isEmpty()) return true;
        for (String r : white) if (matches(id, r, tag)) return true;
        return false;
    }
}
