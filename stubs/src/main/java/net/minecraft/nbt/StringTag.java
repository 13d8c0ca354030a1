// Stand-in for Minecraft's net.minecraft.nbt.StringTag, written from the mod's callers.
package net.minecraft.nbt;

import java.util.Optional;

public record StringTag(String value) implements Tag {
    public StringTag {
        java.util.Objects.requireNonNull(value, "Null string not allowed");
    }

    public static StringTag valueOf(String value) { return new StringTag(value); }
    public static StringTag m_129297_(String value) { return valueOf(value); }
    @Override public byte getId() { return TAG_STRING; }
    @Override public StringTag copy() { return this; }
    @Override public Optional<String> asString() { return Optional.of(value); }
    /**
     * Always uses double quotes, where Minecraft switches to single quotes for text that contains
     * double quotes.
     */
    @Override public String toString() { return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\""; }
}
