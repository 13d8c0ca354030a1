// Stand-in for Minecraft's net.minecraft.nbt.LongTag, written from the mod's callers.
package net.minecraft.nbt;

public final class LongTag extends NumericTag {
    private final long value;

    private LongTag(long value) { this.value = value; }

    /**
     * Always allocates; Minecraft caches small values.
     */
    public static LongTag valueOf(long value) { return new LongTag(value); }
    public long value() { return value; }
    @Override public Number box() { return value; }
    @Override public byte getId() { return TAG_LONG; }
    @Override public String toString() { return value + "L"; }
}
