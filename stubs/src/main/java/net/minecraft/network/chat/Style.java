// Stand-in for Minecraft's net.minecraft.network.chat.Style, written from the mod's callers.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

import java.util.Objects;

public final class Style {
    public static final Style EMPTY = new Style(null, null, null, null, null, null, null, null, null, true);

    private final TextColor color;
    private final Boolean bold;
    private final Boolean italic;
    private final Boolean underlined;
    private final Boolean strikethrough;
    private final Boolean obfuscated;
    private final ClickEvent clickEvent;
    private final HoverEvent hoverEvent;
    private final FontDescription font;
    private final boolean shadow;

    private Style(TextColor color, Boolean bold, Boolean italic, Boolean underlined, Boolean strikethrough, Boolean obfuscated,
                  ClickEvent clickEvent, HoverEvent hoverEvent, FontDescription font, boolean shadow) {
        this.color = color;
        this.bold = bold;
        this.italic = italic;
        this.underlined = underlined;
        this.strikethrough = strikethrough;
        this.obfuscated = obfuscated;
        this.clickEvent = clickEvent;
        this.hoverEvent = hoverEvent;
        this.font = font;
        this.shadow = shadow;
    }

    public TextColor getColor() { return color; }
    public boolean isBold() { return bold == Boolean.TRUE; }
    public boolean isItalic() { return italic == Boolean.TRUE; }
    public boolean isUnderlined() { return underlined == Boolean.TRUE; }
    public boolean isStrikethrough() { return strikethrough == Boolean.TRUE; }
    public boolean isObfuscated() { return obfuscated == Boolean.TRUE; }
    public boolean isEmpty() { return equals(EMPTY); }
    public ClickEvent getClickEvent() { return clickEvent; }
    public HoverEvent getHoverEvent() { return hoverEvent; }
    public FontDescription getFont() { return font != null ? font : FontDescription.DEFAULT; }
    public boolean hasShadow() { return shadow; }

    /**
     * Each with method here builds a new Style even when the value is unchanged. Minecraft's
     * returns the same style in that case, and EMPTY when nothing is set. So applyTo's this ==
     * EMPTY shortcut can miss a style here that is equal to EMPTY.
     */
    public Style withColor(TextColor color) { return new Style(color, bold, italic, underlined, strikethrough, obfuscated, clickEvent, hoverEvent, font, shadow); }
    public Style withColor(ChatFormatting format) { return withColor(format == null ? null : TextColor.fromLegacyFormat(format)); }
    public Style withColor(int rgb) { return withColor(TextColor.fromRgb(rgb)); }
    public Style withBold(Boolean bold) { return new Style(color, bold, italic, underlined, strikethrough, obfuscated, clickEvent, hoverEvent, font, shadow); }
    public Style withItalic(Boolean italic) { return new Style(color, bold, italic, underlined, strikethrough, obfuscated, clickEvent, hoverEvent, font, shadow); }
    public Style withUnderlined(Boolean underlined) { return new Style(color, bold, italic, underlined, strikethrough, obfuscated, clickEvent, hoverEvent, font, shadow); }
    public Style withStrikethrough(Boolean strikethrough) { return new Style(color, bold, italic, underlined, strikethrough, obfuscated, clickEvent, hoverEvent, font, shadow); }
    public Style withObfuscated(Boolean obfuscated) { return new Style(color, bold, italic, underlined, strikethrough, obfuscated, clickEvent, hoverEvent, font, shadow); }
    public Style withClickEvent(ClickEvent clickEvent) { return new Style(color, bold, italic, underlined, strikethrough, obfuscated, clickEvent, hoverEvent, font, shadow); }
    public Style withHoverEvent(HoverEvent hoverEvent) { return new Style(color, bold, italic, underlined, strikethrough, obfuscated, clickEvent, hoverEvent, font, shadow); }
    public Style withFont(FontDescription font) { return new Style(color, bold, italic, underlined, strikethrough, obfuscated, clickEvent, hoverEvent, font, shadow); }
    public Style withoutShadow() { return new Style(color, bold, italic, underlined, strikethrough, obfuscated, clickEvent, hoverEvent, font, false); }

    public Style applyFormat(ChatFormatting format) {
        return switch (format) {
            case OBFUSCATED -> withObfuscated(true);
            case BOLD -> withBold(true);
            case STRIKETHROUGH -> withStrikethrough(true);
            case UNDERLINE -> withUnderlined(true);
            case ITALIC -> withItalic(true);
            case RESET -> EMPTY;
            default -> withColor(format);
        };
    }

    public Style applyFormats(ChatFormatting... formats) {
        Style style = this;
        for (ChatFormatting format : formats) style = style.applyFormat(format);
        return style;
    }

    public Style applyTo(Style parent) {
        if (this == EMPTY) return parent;
        if (parent == EMPTY) return this;
        return new Style(color != null ? color : parent.color, bold != null ? bold : parent.bold, italic != null ? italic : parent.italic,
                underlined != null ? underlined : parent.underlined, strikethrough != null ? strikethrough : parent.strikethrough,
                obfuscated != null ? obfuscated : parent.obfuscated, clickEvent != null ? clickEvent : parent.clickEvent,
                hoverEvent != null ? hoverEvent : parent.hoverEvent, font != null ? font : parent.font, shadow && parent.shadow);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Style s && Objects.equals(color, s.color) && Objects.equals(bold, s.bold) && Objects.equals(italic, s.italic)
                && Objects.equals(underlined, s.underlined) && Objects.equals(strikethrough, s.strikethrough)
                && Objects.equals(obfuscated, s.obfuscated) && Objects.equals(clickEvent, s.clickEvent)
                && Objects.equals(hoverEvent, s.hoverEvent) && Objects.equals(font, s.font) && shadow == s.shadow;
    }

    @Override
    public int hashCode() { return Objects.hash(color, bold, italic, underlined, strikethrough, obfuscated, clickEvent, hoverEvent, font, shadow); }

    @Override
    public String toString() {
        return "Style{color=" + color + ", bold=" + bold + ", italic=" + italic + ", obfuscated=" + obfuscated + ", font=" + font + "}";
    }
}
