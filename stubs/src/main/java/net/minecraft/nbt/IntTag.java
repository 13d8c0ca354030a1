// Stand-in for Minecraft's net.minecraft.nbt.IntTag, written from the mod's callers.
package net.minecraft.nbt;

public final class IntTag extends NumericTag {
    private final int value;

    private IntTag(int value) { this.value = value; }

    /**
     * Always allocates; Minecraft caches small values.
     */
    public static IntTag valueOf(int value) { return new IntTag(value); }
    public int value() { return value; }
    @Override public Number box() { return value; }
    @Override public byte getId() { return TAG_INT; }
    @Override public String toString() { return value + ""; }
}
