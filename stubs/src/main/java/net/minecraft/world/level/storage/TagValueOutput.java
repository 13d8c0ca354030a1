// Stand-in for Minecraft's net.minecraft.world.level.storage.TagValueOutput, written from the mod's callers.
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.util.ProblemReporter;

/** A ValueOutput writing into a CompoundTag. */
public class TagValueOutput implements ValueOutput {
    private final ProblemReporter reporter;
    private final HolderLookup.Provider lookup;
    private final CompoundTag output;

    TagValueOutput(ProblemReporter reporter, HolderLookup.Provider lookup, CompoundTag output) {
        this.reporter = reporter;
        this.lookup = lookup;
        this.output = output;
    }

    public static TagValueOutput createWithContext(ProblemReporter reporter, HolderLookup.Provider lookup) {
        return new TagValueOutput(reporter, lookup, new CompoundTag());
    }
    public static TagValueOutput createWithoutContext(ProblemReporter reporter) { return new TagValueOutput(reporter, null, new CompoundTag()); }

    public CompoundTag buildResult() { return output; }

    @Override public <T> void store(String key, Codec<T> codec, T value) {
        // Encodes with plain NbtOps even when createWithContext was given a lookup; Minecraft
        // encodes through ops built from that lookup, so registry-bound values fail here.
        var result = codec.encodeStart(NbtOps.INSTANCE, value);
        result.result().ifPresent(t -> output.put(key, t));
        result.error().ifPresent(e -> reporter.report("Failed to store field '" + key + "': " + e.message()));
    }
    @Override public <T> void storeNullable(String key, Codec<T> codec, T value) { if (value != null) store(key, codec, value); }
    @Override public <T> void store(MapCodec<T> codec, T value) {
        var result = codec.codec().encodeStart(NbtOps.INSTANCE, value);
        result.result().ifPresent(t -> { if (t instanceof CompoundTag c) output.merge(c); });
        result.error().ifPresent(e -> reporter.report("Failed to store value: " + e.message()));
    }
    @Override public void putBoolean(String key, boolean v) { output.putBoolean(key, v); }
    @Override public void putByte(String key, byte v) { output.putByte(key, v); }
    @Override public void putShort(String key, short v) { output.putShort(key, v); }
    @Override public void putInt(String key, int v) { output.putInt(key, v); }
    @Override public void putLong(String key, long v) { output.putLong(key, v); }
    @Override public void putFloat(String key, float v) { output.putFloat(key, v); }
    @Override public void putDouble(String key, double v) { output.putDouble(key, v); }
    @Override public void putString(String key, String v) { output.putString(key, v); }
    @Override public void putIntArray(String key, int[] v) { output.putIntArray(key, v); }
    @Override public ValueOutput child(String key) {
        CompoundTag c = new CompoundTag();
        output.put(key, c);
        return new TagValueOutput(reporter, lookup, c);
    }
    @Override public ValueOutputList childrenList(String key) {
        ListTag list = new ListTag();
        output.put(key, list);
        return new ValueOutputList() {
            @Override public ValueOutput addChild() {
                CompoundTag c = new CompoundTag();
                list.add(c);
                return new TagValueOutput(reporter, lookup, c);
            }
            @Override public void discardLast() { if (!list.isEmpty()) list.remove(list.size() - 1); }
            @Override public boolean isEmpty() { return list.isEmpty(); }
        };
    }
    @Override public void discard(String key) { output.remove(key); }
    @Override public boolean isEmpty() { return output.isEmpty(); }
}
