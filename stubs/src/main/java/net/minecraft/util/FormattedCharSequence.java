// Stand-in for Minecraft's net.minecraft.util.FormattedCharSequence, written from the mod's callers.
package net.minecraft.util;

@FunctionalInterface
public interface FormattedCharSequence {
    FormattedCharSequence EMPTY = sink -> true;

    boolean accept(FormattedCharSink sink);

    static FormattedCharSequence forward(String text, net.minecraft.network.chat.Style style) {
        return sink -> {
            // A lone surrogate reaches the sink unchanged here, whereas Minecraft's string
            // decomposer passes the replacement character instead.
            for (int i = 0; i < text.length(); ) {
                int cp = text.codePointAt(i);
                if (!sink.accept(i, style, cp)) return false;
                i += Character.charCount(cp);
            }
            return true;
        };
    }

    static FormattedCharSequence composite(FormattedCharSequence first, FormattedCharSequence second) {
        return sink -> first.accept(sink) && second.accept(sink);
    }

    /** The plain text of a sequence. */
    static String plain(FormattedCharSequence sequence) {
        StringBuilder out = new StringBuilder();
        sequence.accept((index, style, cp) -> { out.appendCodePoint(cp); return true; });
        return out.toString();
    }
}
