// Stand-in for Minecraft's net.minecraft.commands.SharedSuggestionProvider, written from the mod's callers.
package net.minecraft.commands;

import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

public interface SharedSuggestionProvider {
    static boolean matchesSubStr(String input, String candidate) {
        int index = 0;
        while (!candidate.startsWith(input, index)) {
            index = candidate.indexOf('_', index);
            if (index < 0) return false;
            index++;
        }
        return true;
    }

    static CompletableFuture<Suggestions> suggest(Iterable<String> values, SuggestionsBuilder builder) {
        String remaining = builder.getRemaining().toLowerCase(Locale.ROOT);
        for (String value : values) if (matchesSubStr(remaining, value.toLowerCase(Locale.ROOT))) builder.suggest(value);
        return builder.buildFuture();
    }

    static CompletableFuture<Suggestions> suggest(Stream<String> values, SuggestionsBuilder builder) {
        return suggest(values.toList(), builder);
    }

    static CompletableFuture<Suggestions> suggest(String[] values, SuggestionsBuilder builder) {
        return suggest(Arrays.asList(values), builder);
    }
}
