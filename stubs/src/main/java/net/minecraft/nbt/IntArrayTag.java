// Stand-in for Minecraft's net.minecraft.nbt.IntArrayTag, written from the mod's callers.
package net.minecraft.nbt;

import java.util.Arrays;

public final class IntArrayTag implements Tag {
    private int[] data;

    public IntArrayTag(int[] data) { this.data = data; }

    public int[] getAsArray() { return data; }
    public int size() { return data.length; }
    @Override public byte getId() { return TAG_INT_ARRAY; }
    @Override public IntArrayTag copy() { return new IntArrayTag(data.clone()); }
    @Override public boolean equals(Object o) { return o instanceof IntArrayTag t && Arrays.equals(t.data, data); }
    @Override public int hashCode() { return Arrays.hashCode(data); }
    /**
     * Prints [1, 2] here; the game writes SNBT such as [I;1,2].
     */
    @Override public String toString() { return Arrays.toString(data); }
}
