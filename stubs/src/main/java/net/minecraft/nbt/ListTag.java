// Stand-in for Minecraft's net.minecraft.nbt.ListTag, written from the mod's callers.
package net.minecraft.nbt;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

public final class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> list;

    public ListTag() { this(new ArrayList<>()); }
    ListTag(List<Tag> list) { this.list = list; }

    @Override public byte getId() { return TAG_LIST; }
    public byte elementType() { return list.isEmpty() ? TAG_END : list.get(0).getId(); }
    @Override public ListTag copy() {
        List<Tag> copy = new ArrayList<>();
        for (Tag t : list) copy.add(t.copy());
        return new ListTag(copy);
    }
    @Override public Optional<ListTag> asList() { return Optional.of(this); }

    @Override public int size() { return list.size(); }
    @Override public Tag get(int i) { return list.get(i); }
    @Override public Tag set(int i, Tag t) { return list.set(i, t); }
    @Override public void add(int i, Tag t) { list.add(i, t); }
    @Override public Tag remove(int i) { return list.remove(i); }

    public Optional<CompoundTag> getCompound(int i) { return i >= 0 && i < size() && list.get(i) instanceof CompoundTag c ? Optional.of(c) : Optional.empty(); }
    public CompoundTag getCompoundOrEmpty(int i) { return getCompound(i).orElseGet(CompoundTag::new); }
    public Optional<ListTag> getList(int i) { return i >= 0 && i < size() && list.get(i) instanceof ListTag l ? Optional.of(l) : Optional.empty(); }
    public ListTag getListOrEmpty(int i) { return getList(i).orElseGet(ListTag::new); }
    public Optional<String> getString(int i) { return i >= 0 && i < size() && list.get(i) instanceof StringTag s ? Optional.of(s.value()) : Optional.empty(); }
    public String getStringOr(int i, String d) { return getString(i).orElse(d); }
    private Optional<Number> number(int i) { return i >= 0 && i < size() && list.get(i) instanceof NumericTag n ? Optional.of(n.box()) : Optional.empty(); }
    public Optional<Integer> getInt(int i) { return number(i).map(Number::intValue); }
    public int getIntOr(int i, int d) { return getInt(i).orElse(d); }
    public Optional<Long> getLong(int i) { return number(i).map(Number::longValue); }
    public long getLongOr(int i, long d) { return getLong(i).orElse(d); }
    public Optional<Double> getDouble(int i) { return number(i).map(Number::doubleValue); }
    public double getDoubleOr(int i, double d) { return getDouble(i).orElse(d); }
    public Optional<Float> getFloat(int i) { return number(i).map(Number::floatValue); }
    public float getFloatOr(int i, float d) { return getFloat(i).orElse(d); }

    public CompoundTag m_128728_(int i) { return getCompoundOrEmpty(i); }
    /**
     * A non-string element gives "" here, where Minecraft's old getString returns that element's
     * text form instead.
     */
    public String m_128778_(int i) { return getStringOr(i, ""); }
    /**
     * Any numeric element is converted here, where Minecraft's old getDouble and getInt return 0
     * unless the element is exactly a double or int tag.
     */
    public double m_128772_(int i) { return getDoubleOr(i, 0.0); }
    public int m_128763_(int i) { return getIntOr(i, 0); }
    public ListTag m_6426_() { return copy(); }

    @Override public boolean equals(Object o) { return o == this || o instanceof ListTag l && l.list.equals(list); }
    @Override public int hashCode() { return list.hashCode(); }
    @Override public String toString() { return list.stream().map(String::valueOf).collect(Collectors.joining(",", "[", "]")); }
}
