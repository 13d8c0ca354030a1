// Stand-in for Minecraft's net.minecraft.nbt.NbtOps, written from the mod's callers.
package net.minecraft.nbt;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.IntStream;
import java.util.stream.LongStream;
import java.util.stream.Stream;

public final class NbtOps implements DynamicOps<Tag> {
    public static final NbtOps INSTANCE = new NbtOps();

    private NbtOps() {}

    @Override public Tag empty() { return EndTag.INSTANCE; }
    @Override public Tag createNumeric(Number n) { return DoubleTag.valueOf(n.doubleValue()); }
    @Override public Tag createByte(byte v) { return ByteTag.valueOf(v); }
    @Override public Tag createShort(short v) { return ShortTag.valueOf(v); }
    @Override public Tag createInt(int v) { return IntTag.valueOf(v); }
    @Override public Tag createLong(long v) { return LongTag.valueOf(v); }
    @Override public Tag createFloat(float v) { return FloatTag.valueOf(v); }
    @Override public Tag createDouble(double v) { return DoubleTag.valueOf(v); }
    @Override public Tag createBoolean(boolean v) { return ByteTag.valueOf(v); }
    @Override public Tag createString(String v) { return StringTag.valueOf(v); }
    @Override public Tag createIntList(IntStream s) { return new IntArrayTag(s.toArray()); }
    @Override public Tag createLongList(LongStream s) { return new LongArrayTag(s.toArray()); }

    @Override public DataResult<Number> getNumberValue(Tag t) {
        return t instanceof NumericTag n ? DataResult.success(n.box()) : DataResult.error(() -> "Not a number: " + t);
    }
    @Override public DataResult<String> getStringValue(Tag t) {
        return t instanceof StringTag s ? DataResult.success(s.value()) : DataResult.error(() -> "Not a string: " + t);
    }
    @Override public DataResult<IntStream> getIntStream(Tag t) {
        return t instanceof IntArrayTag a ? DataResult.success(IntStream.of(a.getAsArray())) : DynamicOps.super.getIntStream(t);
    }
    @Override public DataResult<LongStream> getLongStream(Tag t) {
        return t instanceof LongArrayTag a ? DataResult.success(LongStream.of(a.getAsArray())) : DynamicOps.super.getLongStream(t);
    }

    /**
     * Always builds a ListTag, where Minecraft's NbtOps turns a stream that starts with byte, int
     * or long tags into a byte, int or long array tag.
     */
    @Override public Tag createList(Stream<Tag> input) {
        ListTag list = new ListTag();
        input.forEach(list::add);
        return list;
    }
    @Override public DataResult<Stream<Tag>> getStream(Tag t) {
        if (t instanceof ListTag l) return DataResult.success(new ArrayList<>(l).stream());
        if (t instanceof IntArrayTag a) return DataResult.success(IntStream.of(a.getAsArray()).mapToObj(IntTag::valueOf));
        if (t instanceof LongArrayTag a) return DataResult.success(LongStream.of(a.getAsArray()).mapToObj(LongTag::valueOf));
        if (t instanceof ByteArrayTag a) {
            List<Tag> out = new ArrayList<>();
            for (byte b : a.getAsArray()) out.add(ByteTag.valueOf(b));
            return DataResult.success(out.stream());
        }
        return DataResult.error(() -> "Not a list: " + t);
    }
    /**
     * Only a ListTag or the empty tag is accepted here, where Minecraft's NbtOps also merges into
     * byte, int and long array tags.
     */
    @Override public DataResult<Tag> mergeToList(Tag list, Tag value) {
        if (!(list instanceof ListTag) && list != EndTag.INSTANCE) return DataResult.error(() -> "mergeToList called with not a list: " + list, list);
        ListTag out = list instanceof ListTag l ? l.copy() : new ListTag();
        out.add(value);
        return DataResult.success(out);
    }

    @Override public Tag createMap(Stream<Pair<Tag, Tag>> map) {
        CompoundTag c = new CompoundTag();
        map.forEach(p -> c.put(p.getFirst() instanceof StringTag s ? s.value() : String.valueOf(p.getFirst()), p.getSecond()));
        return c;
    }
    @Override public DataResult<Stream<Pair<Tag, Tag>>> getMapValues(Tag t) {
        if (!(t instanceof CompoundTag c)) return DataResult.error(() -> "Not a map: " + t);
        List<Pair<Tag, Tag>> out = new ArrayList<>();
        for (String k : c.keySet()) out.add(Pair.of(StringTag.valueOf(k), c.get(k)));
        return DataResult.success(out.stream());
    }
    @Override public DataResult<Tag> mergeToMap(Tag map, Tag key, Tag value) {
        if (!(map instanceof CompoundTag) && map != EndTag.INSTANCE) return DataResult.error(() -> "mergeToMap called with not a map: " + map, map);
        if (!(key instanceof StringTag s)) return DataResult.error(() -> "key is not a string: " + key, map);
        CompoundTag out = map instanceof CompoundTag c ? c.copy() : new CompoundTag();
        out.put(s.value(), value);
        return DataResult.success(out);
    }
    @Override public Tag remove(Tag input, String key) {
        if (input instanceof CompoundTag c) {
            CompoundTag out = c.copy();
            out.remove(key);
            return out;
        }
        return input;
    }
    @Override public String toString() { return "NBT"; }
}
