// Stand-in for Minecraft's net.minecraft.nbt.ShortTag, written from the mod's callers.
package net.minecraft.nbt;

public final class ShortTag extends NumericTag {
    private final short value;

    private ShortTag(short value) { this.value = value; }

    /**
     * Always allocates; Minecraft caches small values.
     */
    public static ShortTag valueOf(short value) { return new ShortTag(value); }
    public short value() { return value; }
    @Override public Number box() { return value; }
    @Override public byte getId() { return TAG_SHORT; }
    @Override public String toString() { return value + "s"; }
}
