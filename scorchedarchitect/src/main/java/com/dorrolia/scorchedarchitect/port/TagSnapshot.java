package com.dorrolia.scorchedarchitect.port;

import com.mojang.serialization.MapCodec;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * Bridges the value input/output save API to the entities' compound-tag save methods. The tag is
 * merged at the top level, so an entity's saved layout is the same as the tag it built.
 */
public final class TagSnapshot {
    private static final MapCodec<CompoundTag> MERGED = MapCodec.assumeMapUnsafe(CompoundTag.CODEC);

    private TagSnapshot() {}

    /** Every key of the input, as one compound; empty when nothing can be read. */
    public static CompoundTag read(ValueInput input) {
        return input.read(MERGED).orElseGet(CompoundTag::new);
    }

    /** Every key of the tag goes into the output beside the keys already written there. */
    public static void write(ValueOutput output, CompoundTag tag) {
        output.store(MERGED, tag);
    }
}
