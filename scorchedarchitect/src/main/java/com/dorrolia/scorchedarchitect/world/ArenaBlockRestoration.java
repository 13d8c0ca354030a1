/*
 * Keeps a saved, per-level queue of block states to write back at given positions. Each entry
 * becomes due one game tick after it is recorded, and tick places due entries only where the chunk
 * is loaded; flush ignores the due time. The due time is not saved, so entries reloaded from disk
 * come back due at once, in the order they were stored.
 */
package com.dorrolia.scorchedarchitect.world;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;

public final class ArenaBlockRestoration extends PortSavedData {
    /**
     * Pairs the state to put back with the game time from which tick may place it.
     */
    private record Repair(BlockState state, long due) {}
    private final Map<BlockPos, Repair> repairs = new LinkedHashMap<>();

    public static ArenaBlockRestoration get(ServerLevel level) {
        // The load function needs the level to look up blocks when decoding saved states.
        return level.getDataStorage().computeIfAbsent(type("architect_broken_arena_blocks", ArenaBlockRestoration::new, n -> load(level, n)));
    }
    private static ArenaBlockRestoration load(ServerLevel level, CompoundTag nbt) {
        var out = new ArenaBlockRestoration();
        for (Tag tag : nbt.getListOrEmpty("Repairs")) {
            var row = (CompoundTag) tag;
            BlockState state = NbtUtils.readBlockState(level.holderLookup(Registries.BLOCK), row.getCompoundOrEmpty("State"));
            // Air states are dropped, and due 0 makes every reloaded repair eligible on the first
            // tick.
            if (!state.isAir()) out.repairs.put(BlockPos.of(row.getLongOr("Pos", 0L)), new Repair(state, 0L));
        }
        return out;
    }
    public void record(ServerLevel level, BlockPos pos, BlockState state) {
        if (!state.isAir()) {
            // putIfAbsent keeps the first state recorded for a position, so a later record there
            // cannot replace the original. Positions are made immutable because they are map keys.
            repairs.putIfAbsent(pos.immutable(), new Repair(state, level.getGameTime() + 1L));
            setDirty();
        }
    }
    public boolean contains(BlockPos pos) { return repairs.containsKey(pos); }
    public void tick(ServerLevel level, boolean flush) {
        var it = repairs.entrySet().iterator();
        while (it.hasNext()) {
            var entry = it.next();
            // Unloaded positions stay queued. Example: recorded at game time 100, due is 101, so a
            // tick at time 100 skips it unless flush is set.
            if (!level.hasChunkAt(entry.getKey()) || (!flush && level.getGameTime() < entry.getValue().due)) continue;
            level.setBlock(entry.getKey(), entry.getValue().state, 3);
            // Removing through the iterator is what allows deletion while looping over the map.
            it.remove();
            setDirty();
        }
    }
    /**
     * Only position and state are written; due times are rebuilt on load.
     */
    @Override public CompoundTag save(CompoundTag nbt) {
        ListTag list = new ListTag();
        for (var entry : repairs.entrySet()) {
            var row = new CompoundTag();
            row.putLong("Pos", entry.getKey().asLong());
            row.put("State", NbtUtils.writeBlockState(entry.getValue().state));
            list.add(row);
        }
        nbt.put("Repairs", list);
        return nbt;
    }
}
