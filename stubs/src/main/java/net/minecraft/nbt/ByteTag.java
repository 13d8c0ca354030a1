// Stand-in for Minecraft's net.minecraft.nbt.ByteTag, written from the mod's callers.
package net.minecraft.nbt;

public final class ByteTag extends NumericTag {
    private final byte value;

    private ByteTag(byte value) { this.value = value; }

    /**
     * Allocates on each call; the game returns cached instances.
     */
    public static ByteTag valueOf(byte value) { return new ByteTag(value); }
    public static ByteTag valueOf(boolean value) { return new ByteTag((byte) (value ? 1 : 0)); }
    public byte value() { return value; }
    @Override public Number box() { return value; }
    @Override public byte getId() { return TAG_BYTE; }
    @Override public String toString() { return value + "b"; }
}
