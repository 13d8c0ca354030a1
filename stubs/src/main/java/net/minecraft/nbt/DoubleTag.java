// Stand-in for Minecraft's net.minecraft.nbt.DoubleTag, written from the mod's callers.
package net.minecraft.nbt;

public final class DoubleTag extends NumericTag {
    private final double value;

    private DoubleTag(double value) { this.value = value; }

    /**
     * Always allocates; the game returns one shared tag for zero.
     */
    public static DoubleTag valueOf(double value) { return new DoubleTag(value); }
    public static DoubleTag m_128500_(double value) { return valueOf(value); }
    public double value() { return value; }
    @Override public Number box() { return value; }
    @Override public byte getId() { return TAG_DOUBLE; }
    @Override public String toString() { return value + "d"; }
}
