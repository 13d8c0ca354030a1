// Stand-in for Minecraft's net.minecraft.nbt.Tag, written from the mod's callers.
package net.minecraft.nbt;

import java.util.Optional;

public interface Tag {
    byte TAG_END = 0;
    byte TAG_BYTE = 1;
    byte TAG_SHORT = 2;
    byte TAG_INT = 3;
    byte TAG_LONG = 4;
    byte TAG_FLOAT = 5;
    byte TAG_DOUBLE = 6;
    byte TAG_BYTE_ARRAY = 7;
    byte TAG_STRING = 8;
    byte TAG_LIST = 9;
    byte TAG_COMPOUND = 10;
    byte TAG_INT_ARRAY = 11;
    byte TAG_LONG_ARRAY = 12;

    byte getId();
    Tag copy();

    default Optional<String> asString() { return Optional.empty(); }
    default Optional<Number> asNumber() { return Optional.empty(); }
    default Optional<CompoundTag> asCompound() { return Optional.empty(); }
    default Optional<ListTag> asList() { return Optional.empty(); }
    /** The old accessor: the string of a string tag, otherwise the tag's text form. */
    default String m_7916_() { return asString().orElseGet(this::toString); }
    default String getAsString() { return m_7916_(); }
}
