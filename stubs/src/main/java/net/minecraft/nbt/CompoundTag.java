// Stand-in for Minecraft's net.minecraft.nbt.CompoundTag, written from the mod's callers.
package net.minecraft.nbt;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

public final class CompoundTag implements Tag {
    public static final Codec<CompoundTag> CODEC = new Codec<>() {
        @Override public <T> DataResult<T> encode(CompoundTag input, com.mojang.serialization.DynamicOps<T> ops, T prefix) {
            return DataResult.success(NbtOps.INSTANCE.convertTo(ops, input));
        }
        @Override public <T> DataResult<com.mojang.datafixers.util.Pair<CompoundTag, T>> decode(com.mojang.serialization.DynamicOps<T> ops, T input) {
            Tag tag = ops.convertTo(NbtOps.INSTANCE, input);
            return tag instanceof CompoundTag c ? DataResult.success(com.mojang.datafixers.util.Pair.of(c, ops.empty()))
                : DataResult.error(() -> "Not a compound tag: " + tag);
        }
    };

    /**
     * Insertion-ordered here, so keySet, toString and codec output follow put order; the game
     * keeps these entries in a HashMap with no set order.
     */
    private final Map<String, Tag> tags;

    public CompoundTag() { this(new LinkedHashMap<>()); }
    CompoundTag(Map<String, Tag> tags) { this.tags = tags; }

    @Override public byte getId() { return TAG_COMPOUND; }
    @Override public CompoundTag copy() {
        Map<String, Tag> m = new LinkedHashMap<>();
        tags.forEach((k, v) -> m.put(k, v.copy()));
        return new CompoundTag(m);
    }
    @Override public Optional<CompoundTag> asCompound() { return Optional.of(this); }

    public Set<String> keySet() { return tags.keySet(); }
    public int size() { return tags.size(); }
    public boolean isEmpty() { return tags.isEmpty(); }
    public boolean contains(String key) { return tags.containsKey(key); }
    public Tag get(String key) { return tags.get(key); }
    public Tag put(String key, Tag value) {
        if (value == null) throw new IllegalArgumentException("Invalid null NBT value with key " + key);
        return tags.put(key, value);
    }
    public Tag remove(String key) { return tags.remove(key); }
    public CompoundTag merge(CompoundTag other) {
        for (String k : other.tags.keySet()) {
            Tag v = other.tags.get(k);
            if (v instanceof CompoundTag oc && tags.get(k) instanceof CompoundTag mine) mine.merge(oc);
            else put(k, v.copy());
        }
        return this;
    }

    public void putByte(String key, byte v) { put(key, ByteTag.valueOf(v)); }
    public void putShort(String key, short v) { put(key, ShortTag.valueOf(v)); }
    public void putInt(String key, int v) { put(key, IntTag.valueOf(v)); }
    public void putLong(String key, long v) { put(key, LongTag.valueOf(v)); }
    public void putFloat(String key, float v) { put(key, FloatTag.valueOf(v)); }
    public void putDouble(String key, double v) { put(key, DoubleTag.valueOf(v)); }
    public void putBoolean(String key, boolean v) { put(key, ByteTag.valueOf(v)); }
    public void putString(String key, String v) { put(key, StringTag.valueOf(v)); }
    public void putIntArray(String key, int[] v) { put(key, new IntArrayTag(v)); }
    public void putLongArray(String key, long[] v) { put(key, new LongArrayTag(v)); }
    public void putUUID(String key, UUID id) { putIntArray(key, uuidToInts(id)); }

    private Optional<Number> number(String key) { return tags.get(key) instanceof NumericTag n ? Optional.of(n.box()) : Optional.empty(); }
    public Optional<Byte> getByte(String key) { return number(key).map(Number::byteValue); }
    public Optional<Short> getShort(String key) { return number(key).map(Number::shortValue); }
    public Optional<Integer> getInt(String key) { return number(key).map(Number::intValue); }
    public Optional<Long> getLong(String key) { return number(key).map(Number::longValue); }
    public Optional<Float> getFloat(String key) { return number(key).map(Number::floatValue); }
    public Optional<Double> getDouble(String key) { return number(key).map(Number::doubleValue); }
    public Optional<Boolean> getBoolean(String key) { return number(key).map(n -> n.byteValue() != 0); }
    public Optional<String> getString(String key) { return tags.get(key) instanceof StringTag s ? Optional.of(s.value()) : Optional.empty(); }
    public Optional<int[]> getIntArray(String key) { return tags.get(key) instanceof IntArrayTag a ? Optional.of(a.getAsArray()) : Optional.empty(); }
    public Optional<long[]> getLongArray(String key) { return tags.get(key) instanceof LongArrayTag a ? Optional.of(a.getAsArray()) : Optional.empty(); }
    public Optional<CompoundTag> getCompound(String key) { return tags.get(key) instanceof CompoundTag c ? Optional.of(c) : Optional.empty(); }
    public Optional<ListTag> getList(String key) { return tags.get(key) instanceof ListTag l ? Optional.of(l) : Optional.empty(); }

    public byte getByteOr(String key, byte d) { return getByte(key).orElse(d); }
    public short getShortOr(String key, short d) { return getShort(key).orElse(d); }
    public int getIntOr(String key, int d) { return getInt(key).orElse(d); }
    public long getLongOr(String key, long d) { return getLong(key).orElse(d); }
    public float getFloatOr(String key, float d) { return getFloat(key).orElse(d); }
    public double getDoubleOr(String key, double d) { return getDouble(key).orElse(d); }
    public boolean getBooleanOr(String key, boolean d) { return getBoolean(key).orElse(d); }
    public String getStringOr(String key, String d) { return getString(key).orElse(d); }
    public CompoundTag getCompoundOrEmpty(String key) { return getCompound(key).orElseGet(CompoundTag::new); }
    public ListTag getListOrEmpty(String key) { return getList(key).orElseGet(ListTag::new); }

    public <T> void store(String key, Codec<T> codec, T value) {
        store(key, codec, NbtOps.INSTANCE, value);
    }
    public <T> void store(String key, Codec<T> codec, com.mojang.serialization.DynamicOps<Tag> ops, T value) {
        put(key, codec.encodeStart(ops, value).getOrThrow());
    }
    public <T> void store(MapCodec<T> codec, T value) {
        Tag encoded = codec.codec().encodeStart(NbtOps.INSTANCE, value).getOrThrow();
        if (encoded instanceof CompoundTag c) merge(c);
    }
    public <T> Optional<T> read(String key, Codec<T> codec) {
        Tag t = tags.get(key);
        return t == null ? Optional.empty() : codec.parse(NbtOps.INSTANCE, t).result();
    }
    public <T> Optional<T> read(MapCodec<T> codec) { return codec.codec().parse(NbtOps.INSTANCE, this).result(); }

    static int[] uuidToInts(UUID id) {
        long m = id.getMostSignificantBits(), l = id.getLeastSignificantBits();
        return new int[]{(int) (m >> 32), (int) m, (int) (l >> 32), (int) l};
    }
    static UUID intsToUuid(int[] a) {
        return new UUID((long) a[0] << 32 | (a[1] & 0xFFFFFFFFL), (long) a[2] << 32 | (a[3] & 0xFFFFFFFFL));
    }

    // Older names, still used by some of the mod's files.
    public void m_128347_(String k, double v) { putDouble(k, v); }
    public void m_128350_(String k, float v) { putFloat(k, v); }
    public void m_128356_(String k, long v) { putLong(k, v); }
    public void m_128359_(String k, String v) { putString(k, v); }
    public void m_128362_(String k, UUID v) { putUUID(k, v); }
    public Tag m_128365_(String k, Tag v) { return put(k, v); }
    public void m_128379_(String k, boolean v) { putBoolean(k, v); }
    public void m_128385_(String k, int[] v) { putIntArray(k, v); }
    public void m_128405_(String k, int v) { putInt(k, v); }
    public void m_128388_(String k, long[] v) { putLongArray(k, v); }
    public boolean m_128403_(String k) { return tags.get(k) instanceof IntArrayTag a && a.size() == 4; }
    public UUID m_128342_(String k) {
        if (!(tags.get(k) instanceof IntArrayTag a) || a.size() != 4) throw new IllegalArgumentException("Expected UUID-Tag to be of type IntArray with length 4");
        return intsToUuid(a.getAsArray());
    }
    public ListTag m_128437_(String k, int type) {
        return tags.get(k) instanceof ListTag l && (l.isEmpty() || l.elementType() == type) ? l : new ListTag();
    }
    public boolean m_128441_(String k) { return contains(k); }
    public boolean m_128425_(String k, int type) {
        Tag t = tags.get(k);
        return t != null && (t.getId() == type || (type == 99 && t instanceof NumericTag));
    }
    public int m_128451_(String k) { return getIntOr(k, 0); }
    public long m_128454_(String k) { return getLongOr(k, 0L); }
    public boolean m_128456_() { return isEmpty(); }
    public double m_128459_(String k) { return getDoubleOr(k, 0.0); }
    public float m_128457_(String k) { return getFloatOr(k, 0.0F); }
    public String m_128461_(String k) { return getStringOr(k, ""); }
    public CompoundTag m_128469_(String k) { return getCompoundOrEmpty(k); }
    public boolean m_128471_(String k) { return getBooleanOr(k, false); }
    public void m_128473_(String k) { remove(k); }
    public int[] m_128465_(String k) { return getIntArray(k).orElseGet(() -> new int[0]); }
    public long[] m_128467_(String k) { return getLongArray(k).orElseGet(() -> new long[0]); }
    public Set<String> m_128431_() { return keySet(); }
    public CompoundTag m_6426_() { return copy(); }

    @Override public boolean equals(Object o) { return o == this || o instanceof CompoundTag c && c.tags.equals(tags); }
    @Override public int hashCode() { return tags.hashCode(); }
    /**
     * Keys are printed unquoted and each value by its own toString; the game's toString writes
     * SNBT and quotes keys that need it.
     */
    @Override public String toString() {
        return tags.entrySet().stream().map(e -> e.getKey() + ":" + e.getValue()).collect(Collectors.joining(",", "{", "}"));
    }
}
