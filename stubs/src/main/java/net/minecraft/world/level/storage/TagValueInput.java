// Stand-in for Minecraft's net.minecraft.world.level.storage.TagValueInput, written from the mod's callers.
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.util.ProblemReporter;

/** A ValueInput reading a CompoundTag. */
public class TagValueInput implements ValueInput {
    private final ProblemReporter reporter;
    private final HolderLookup.Provider lookup;
    private final CompoundTag input;

    private TagValueInput(ProblemReporter reporter, HolderLookup.Provider lookup, CompoundTag input) {
        this.reporter = reporter;
        this.lookup = lookup;
        this.input = input;
    }

    public static ValueInput create(ProblemReporter reporter, HolderLookup.Provider lookup, CompoundTag tag) {
        return new TagValueInput(reporter, lookup, tag);
    }

    @Override public <T> Optional<T> read(String key, Codec<T> codec) {
        Tag t = input.get(key);
        if (t == null) return Optional.empty();
        // Parses with plain NbtOps and never uses lookup; Minecraft builds the ops from the
        // lookup, so codecs that resolve registry entries fail here.
        var result = codec.parse(NbtOps.INSTANCE, t);
        result.error().ifPresent(e -> reporter.report("Failed to read field '" + key + "': " + e.message()));
        return result.result();
    }
    @Override public <T> Optional<T> read(MapCodec<T> codec) {
        // Same plain NbtOps here, so registry-bound fields in the map codec fail too.
        var result = codec.codec().parse(NbtOps.INSTANCE, input);
        result.error().ifPresent(e -> reporter.report("Failed to read value: " + e.message()));
        return result.result();
    }
    @Override public Optional<ValueInput> child(String key) { return input.getCompound(key).map(c -> new TagValueInput(reporter, lookup, c)); }
    @Override public ValueInput childOrEmpty(String key) { return child(key).orElseGet(() -> new TagValueInput(reporter, lookup, new CompoundTag())); }
    @Override public Optional<ValueInputList> childrenList(String key) { return input.getList(key).map(this::listOf); }
    @Override public ValueInputList childrenListOrEmpty(String key) { return listOf(input.getListOrEmpty(key)); }
    private ValueInputList listOf(ListTag list) {
        List<ValueInput> items = new ArrayList<>();
        for (Tag t : list) if (t instanceof CompoundTag c) items.add(new TagValueInput(reporter, lookup, c));
        return new ValueInputList() {
            @Override public boolean isEmpty() { return items.isEmpty(); }
            @Override public Stream<ValueInput> stream() { return items.stream(); }
            @Override public Iterator<ValueInput> iterator() { return items.iterator(); }
        };
    }
    @Override public boolean getBooleanOr(String key, boolean d) { return input.getBooleanOr(key, d); }
    @Override public byte getByteOr(String key, byte d) { return input.getByteOr(key, d); }
    @Override public int getShortOr(String key, short d) { return input.getShortOr(key, d); }
    @Override public Optional<Integer> getInt(String key) { return input.getInt(key); }
    @Override public int getIntOr(String key, int d) { return input.getIntOr(key, d); }
    @Override public long getLongOr(String key, long d) { return input.getLongOr(key, d); }
    @Override public Optional<Long> getLong(String key) { return input.getLong(key); }
    @Override public float getFloatOr(String key, float d) { return input.getFloatOr(key, d); }
    @Override public double getDoubleOr(String key, double d) { return input.getDoubleOr(key, d); }
    @Override public Optional<String> getString(String key) { return input.getString(key); }
    @Override public String getStringOr(String key, String d) { return input.getStringOr(key, d); }
    @Override public Optional<int[]> getIntArray(String key) { return input.getIntArray(key); }
    @Override public HolderLookup.Provider lookup() { return lookup; }
}
