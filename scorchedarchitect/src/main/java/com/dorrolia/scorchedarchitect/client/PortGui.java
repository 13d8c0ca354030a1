/*
 * Wraps each GuiGraphicsExtractor text call and passes every argument through unchanged except the
 * color, which first goes through alpha. Overloads cover String, Component and
 * FormattedCharSequence text, plain or with a shadow flag, centered, and word-wrapped
 * FormattedText.
 */
package com.dorrolia.scorchedarchitect.client;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.util.FormattedCharSequence;

/**
 * Text drawing helpers that force colors with an alpha below 4 fully opaque,
 * so ARGB colors given without an alpha channel stay visible.
 */
public final class PortGui {
    private PortGui() {}

    /**
     * The mask keeps the top six bits, so only alpha values 0 to 3 count as missing; the OR then
     * sets alpha to 0xFF and keeps RGB. For example 0x00FF8800 and 0x03FF8800 both become
     * 0xFFFF8800, while 0x80FF8800 is returned unchanged.
     */
    private static int alpha(int color) {
        return (color & 0xFC000000) == 0 ? color | 0xFF000000 : color;
    }

    public static void text(GuiGraphicsExtractor g, Font f, String text,
                            int x, int y, int color) {
        // Without the shadow argument, GuiGraphicsExtractor's own overload decides shadowing.
        g.text(f, text, x, y, alpha(color));
    }

    public static void text(GuiGraphicsExtractor g, Font f, String text,
                            int x, int y, int color, boolean shadow) {
        g.text(f, text, x, y, alpha(color), shadow);
    }

    public static void centered(GuiGraphicsExtractor g, Font f, String text,
                                int x, int y, int color) {
        // x is handed on as given; centeredText does the centering.
        g.centeredText(f, text, x, y, alpha(color));
    }

    public static void text(GuiGraphicsExtractor g, Font f, Component text,
                            int x, int y, int color) {
        g.text(f, text, x, y, alpha(color));
    }

    public static void text(GuiGraphicsExtractor g, Font f, Component text,
                            int x, int y, int color, boolean shadow) {
        g.text(f, text, x, y, alpha(color), shadow);
    }

    public static void centered(GuiGraphicsExtractor g, Font f, Component text,
                                int x, int y, int color) {
        g.centeredText(f, text, x, y, alpha(color));
    }

    public static void text(GuiGraphicsExtractor g, Font f, FormattedCharSequence text,
                            int x, int y, int color) {
        g.text(f, text, x, y, alpha(color));
    }

    public static void text(GuiGraphicsExtractor g, Font f, FormattedCharSequence text,
                            int x, int y, int color, boolean shadow) {
        g.text(f, text, x, y, alpha(color), shadow);
    }

    public static void centered(GuiGraphicsExtractor g, Font f, FormattedCharSequence text,
                                int x, int y, int color) {
        g.centeredText(f, text, x, y, alpha(color));
    }

    public static void wrap(GuiGraphicsExtractor g, Font f, FormattedText text,
                            int x, int y, int width, int color) {
        // width is the line width at which textWithWordWrap breaks lines.
        g.textWithWordWrap(f, text, x, y, width, alpha(color));
    }
}
