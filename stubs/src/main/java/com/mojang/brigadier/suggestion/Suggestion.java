// Stand-in for Mojang brigadier's com.mojang.brigadier.suggestion.Suggestion, written from the mod's callers.
package com.mojang.brigadier.suggestion;

import com.mojang.brigadier.context.StringRange;

public record Suggestion(StringRange range, String text) {
    public StringRange getRange() { return range; }
    public String getText() { return text; }
    public String apply(String input) {
        return input.substring(0, range.start()) + text + (range.end() < input.length() ? input.substring(range.end()) : "");
    }
}
