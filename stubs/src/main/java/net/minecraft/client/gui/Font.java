// Stand-in for Minecraft's net.minecraft.client.gui.Font, written from the mod's callers.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

/** A fixed-pitch font: every character is 6 pixels wide and a line is 9 high. */
public class Font {
    public static final int CHAR_WIDTH = 6;
    public final int lineHeight = 9;
    /** lineHeight */
    public final int f_92710_ = lineHeight;

    /**
     * Counts code points, so formatting codes are measured: "§aHi" is 4 × 6 = 24 pixels, where the
     * game skips the code.
     */
    public int width(String text) { return text == null ? 0 : text.codePointCount(0, text.length()) * CHAR_WIDTH; }
    public int width(FormattedText text) { return width(text.getString()); }
    public int width(FormattedCharSequence text) { return width(FormattedCharSequence.plain(text)); }

    public String plainSubstrByWidth(String text, int maxWidth) {
        int chars = Math.max(0, maxWidth / CHAR_WIDTH);
        return text.length() <= chars ? text : text.substring(0, chars);
    }

    /** Word-wraps the text to the width. */
    public List<FormattedCharSequence> split(FormattedText text, int maxWidth) {
        List<FormattedCharSequence> lines = new ArrayList<>();
        for (String line : wrap(text.getString(), maxWidth)) lines.add(FormattedCharSequence.forward(line, Style.EMPTY));
        return lines;
    }
    /** split */
    public List<FormattedCharSequence> m_92923_(FormattedText text, int maxWidth) { return split(text, maxWidth); }

    public List<String> wrap(String text, int maxWidth) {
        // Breaks only at spaces and newlines and cuts longer words hard: width 30 gives 5 chars a
        // line, so "abcdefgh ij" wraps to abcde, fgh, ij.
        int perLine = Math.max(1, maxWidth / CHAR_WIDTH);
        List<String> lines = new ArrayList<>();
        for (String paragraph : text.split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            for (String word : paragraph.split(" ")) {
                while (word.length() > perLine) {
                    if (line.length() > 0) { lines.add(line.toString()); line.setLength(0); }
                    lines.add(word.substring(0, perLine));
                    word = word.substring(perLine);
                }
                if (line.length() > 0 && line.length() + 1 + word.length() > perLine) { lines.add(line.toString()); line.setLength(0); }
                if (line.length() > 0) line.append(' ');
                line.append(word);
            }
            lines.add(line.toString());
        }
        return lines;
    }

    /**
     * Each draw here ignores its PoseStack, which the game applies, and only records the text.
     */
    private int draw(String text, float x, float y, int color) {
        GuiGraphicsExtractor.recordLegacyText(text, (int) x, (int) y, color);
        return (int) x + width(text);
    }
    /** drawShadow(PoseStack, FormattedCharSequence, ...) */
    public int m_92744_(PoseStack pose, FormattedCharSequence text, float x, float y, int color) { return draw(FormattedCharSequence.plain(text), x, y, color); }
    /** drawShadow(PoseStack, String, ...) */
    public int m_92750_(PoseStack pose, String text, float x, float y, int color) { return draw(text, x, y, color); }
    /** drawShadow(PoseStack, Component, ...) */
    public int m_92763_(PoseStack pose, Component text, float x, float y, int color) { return draw(text.getString(), x, y, color); }
    /** draw(PoseStack, FormattedCharSequence, ...) */
    public int m_92877_(PoseStack pose, FormattedCharSequence text, float x, float y, int color) { return draw(FormattedCharSequence.plain(text), x, y, color); }
    /** draw(PoseStack, String, ...) */
    public int m_92883_(PoseStack pose, String text, float x, float y, int color) { return draw(text, x, y, color); }
    /** draw(PoseStack, Component, ...) */
    public int m_92889_(PoseStack pose, Component text, float x, float y, int color) { return draw(text.getString(), x, y, color); }
}
