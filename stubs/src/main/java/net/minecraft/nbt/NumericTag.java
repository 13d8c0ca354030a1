// Stand-in for Minecraft's net.minecraft.nbt.NumericTag, written from the mod's callers.
package net.minecraft.nbt;

import java.util.Optional;

public abstract class NumericTag implements Tag {
    public abstract Number box();

    @Override public Optional<Number> asNumber() { return Optional.of(box()); }
    /**
     * Converting through Number truncates, so a double of -1.5 gives -1, where Minecraft's double
     * tag floors it to -2.
     */
    public int intValue() { return box().intValue(); }
    public long longValue() { return box().longValue(); }
    public double doubleValue() { return box().doubleValue(); }
    public float floatValue() { return box().floatValue(); }
    public byte byteValue() { return box().byteValue(); }
    public short shortValue() { return box().shortValue(); }
    @Override public NumericTag copy() { return this; }
    @Override public boolean equals(Object o) { return o != null && o.getClass() == getClass() && ((NumericTag) o).box().equals(box()); }
    @Override public int hashCode() { return box().hashCode(); }
}
