// Stand-in for Minecraft's net.minecraft.nbt.FloatTag, written from the mod's callers.
package net.minecraft.nbt;

public final class FloatTag extends NumericTag {
    private final float value;

    private FloatTag(float value) { this.value = value; }

    /**
     * Always allocates; the game returns one shared tag for zero.
     */
    public static FloatTag valueOf(float value) { return new FloatTag(value); }
    public float value() { return value; }
    @Override public Number box() { return value; }
    @Override public byte getId() { return TAG_FLOAT; }
    @Override public String toString() { return value + "f"; }
}
