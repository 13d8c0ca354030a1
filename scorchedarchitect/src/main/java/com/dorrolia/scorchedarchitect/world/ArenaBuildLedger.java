/*
 * Records player block placements inside a fixed cylinder of the arena dimension, keeping for each
 * position the state it first replaced and the state it now holds. At most 4096 positions are
 * kept; placements that would exceed this, or that replace a block with a block entity, are
 * cancelled. A call to ready marks cleanup as requested and runs one batch, and the server tick
 * handler keeps running batches every fourth game tick until every entry is gone. Cleanup puts
 * back the recorded earlier state unless something blocks it, and status reports the count and the
 * last blocking reason.
 */
package com.dorrolia.scorchedarchitect.world;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.util.BlockSnapshot;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

public final class ArenaBuildLedger extends PortSavedData {
    private record Entry(BlockState before, BlockState placed) {}
    private final LinkedHashMap<BlockPos, Entry> edits = new LinkedHashMap<>();
    /**
     * Saved with the ledger, so a pending cleanup resumes after a reload.
     */
    private boolean requested;
    /**
     * Not saved; holds only the last reason found in the most recent cleanup pass, because each
     * pass resets it and later reasons overwrite earlier ones.
     */
    private String obstruction = "";
    private static final int LIMIT = 4096;

    public static ArenaBuildLedger get(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(type("scorchedarchitect_player_edits", ArenaBuildLedger::new, ArenaBuildLedger::load));
    }
    public static boolean edited(ServerLevel level, BlockPos pos) { return get(level).edits.containsKey(pos); }
    /**
     * Tests block centres against a radius-68 circle around the vertical axis (68 squared is 4624)
     * and the height band 172 to 271. Example: x 67, z 0 gives 67.5² = 4556.25, inside; x 68 gives
     * 68.5² = 4692.25, outside.
     */
    public static boolean contains(BlockPos pos) {
        double x = pos.getX() + 0.5D, z = pos.getZ() + 0.5D;
        return x * x + z * z < 4624D && pos.getY() >= 172 && pos.getY() < 272;
    }
    private static ArenaBuildLedger load(CompoundTag tag) {
        var ledger = new ArenaBuildLedger();
        ledger.requested = tag.getBooleanOr("Requested", false);
        var registry = BuiltInRegistries.BLOCK;
        for (Tag raw : tag.getListOrEmpty("Edits")) {
            var edit = (CompoundTag) raw;
            BlockPos pos = BlockPos.of(edit.getLongOr("Pos", 0L));
            // Saved positions outside the region, or beyond the first 4096, are dropped.
            if (contains(pos) && ledger.edits.size() < LIMIT) {
                ledger.edits.put(pos, new Entry(
                        NbtUtils.readBlockState(registry, edit.getCompoundOrEmpty("Before")),
                        NbtUtils.readBlockState(registry, edit.getCompoundOrEmpty("Placed"))));
            }
        }
        return ledger;
    }
    @Override public CompoundTag save(CompoundTag tag) {
        var list = new ListTag();
        edits.forEach((pos, entry) -> {
            var edit = new CompoundTag();
            edit.putLong("Pos", pos.asLong());
            edit.put("Before", NbtUtils.writeBlockState(entry.before));
            edit.put("Placed", NbtUtils.writeBlockState(entry.placed));
            list.add(edit);
        });
        tag.put("Edits", list);
        tag.putBoolean("Requested", requested);
        return tag;
    }
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void placed(BlockEvent.EntityPlaceEvent e) {
        boolean cancelled = false;
        if (!(e.getEntity() instanceof Player) || !(e.getLevel() instanceof ServerLevel level)
                || !level.dimension().equals(com.dorrolia.scorchedarchitect.world.WorldContent.ARENA) || !contains(e.getPos())) {
            e.setCanceled(cancelled);
            return;
        }
        // Jukebox decoration is a supported exception; every other arena edit must fit the ledger.
        if (e.getBlockSnapshot().getState().is(Blocks.JUKEBOX) && e.getPlacedBlock().is(Blocks.JUKEBOX)) {
            e.setCanceled(cancelled);
            return;
        }
        ArenaBuildLedger ledger = get(level);
        // A multi-place event reports every replaced position; any other event has just its own
        // snapshot.
        List<BlockSnapshot> snapshots = e instanceof BlockEvent.EntityMultiPlaceEvent many ? many.getReplacedBlockSnapshots() : List.of(e.getBlockSnapshot());
        // The check counts every snapshot, even ones already recorded or outside the region.
        // Example: 4095 entries plus a two-block placement gives 4097, so it is cancelled.
        if (ledger.edits.size() + snapshots.size() > LIMIT) {
            cancelled = true;
            ((Player) e.getEntity()).sendSystemMessage(Component.literal("Arena edit journal is full. Clear recorded building before adding more."));
            e.setCanceled(cancelled);
            return;
        }
        for (BlockSnapshot snap : snapshots) {
            // One replaced block with a block entity cancels the whole placement, before any entry
            // is written.
            if (contains(snap.getPos()) && snap.getState().hasBlockEntity()) {
                cancelled = true;
                e.setCanceled(cancelled);
                return;
            }
        }
        for (BlockSnapshot snap : snapshots) {
            BlockPos pos = snap.getPos().immutable();
            if (!contains(pos)) continue;
            Entry old = ledger.edits.get(pos);
            // Repeated placements at one position keep the earliest earlier state, so cleanup
            // returns to what stood before any player edit. The placed state is read back from the
            // level.
            BlockState before = old == null ? snap.getState() : old.before;
            ledger.edits.put(pos, new Entry(before, level.getBlockState(pos)));
            ledger.setDirty();
        }
        e.setCanceled(cancelled);
    }
    /**
     * Levels other than the arena are always ready. Otherwise this returns true only when the
     * ledger is empty after this one batch.
     */
    public static boolean ready(ServerLevel level) {
        if (!level.dimension().equals(com.dorrolia.scorchedarchitect.world.WorldContent.ARENA)) return true;
        ArenaBuildLedger ledger = get(level);
        if (ledger.edits.isEmpty()) return true;
        ledger.requested = true;
        ledger.setDirty();
        ledger.clean(level);
        return ledger.edits.isEmpty();
    }
    public static String status(ServerLevel level) {
        ArenaBuildLedger ledger = get(level);
        return "Recorded arena placements: " + ledger.edits.size() + "; cleanup " + (ledger.requested ? "pending" : "idle")
                + (ledger.obstruction.isEmpty() ? "" : "; " + ledger.obstruction);
    }
    private void clean(ServerLevel level) {
        int scanned = 0; obstruction = "";
        var it = edits.entrySet().iterator();
        // Handles at most 48 entries per call. When the cap stops the loop, scanned ends at 49;
        // when the entries run out, it stays at the number handled.
        while (it.hasNext() && scanned++ < 48) {
            var pair = it.next(); BlockPos pos = pair.getKey(); Entry e = pair.getValue();
            // Requests the chunk load and ends the pass, leaving this entry and all later ones for
            // a later pass.
            if (!level.hasChunkAt(pos)) { level.getChunk(pos.getX() >> 4, pos.getZ() >> 4); break; }
            BlockState now = level.getBlockState(pos);
            // Already back to its earlier state, so the entry is finished.
            if (now.equals(e.before)) { it.remove(); setDirty(); continue; }
            // A block that is neither air nor the recorded placement is left alone and stays
            // recorded.
            if (!now.isAir() && !now.equals(e.placed)) { obstruction = "changed block at " + pos.toShortString() + " kept for manual inspection"; continue; }
            var be = level.getBlockEntity(pos);
            // Any block entity that is not an empty container stops restoration at that position.
            if (be != null && (!(be instanceof Container container) || !container.isEmpty())) { obstruction = "empty/remove the inventory at " + pos.toShortString() + " before awakening"; continue; }
            // Blocked only while a living entity overlaps the block space and the earlier state is
            // not air.
            if (!level.getEntitiesOfClass(LivingEntity.class, new net.minecraft.world.phys.AABB(pos)).isEmpty() && !e.before.isAir()) { obstruction = "move away from restoration at " + pos.toShortString(); continue; }
            // Destroys the current block with drops before the earlier state is set.
            if (!now.isAir() && !level.destroyBlock(pos, true)) { obstruction = "block removal denied at " + pos.toShortString(); continue; }
            // Counts as done if setBlock reports success or the level already shows the earlier
            // state.
            if (!level.setBlock(pos, e.before, 3) && !level.getBlockState(pos).equals(e.before)) { obstruction = "restoration pending at " + pos.toShortString(); continue; }
            it.remove(); setDirty();
        }
        // When the cap was reached, entries remain, so the front entries move to the end and a new
        // set is at the front for the next pass.
        if (!edits.isEmpty() && scanned >= 48) {
            // Rotate the front batch to the back so later entries get a turn.
            ArrayList<BlockPos> keys = new ArrayList<>(edits.keySet());
            for (int i = 0; i < Math.min(48, keys.size()); i++) { BlockPos pos = keys.get(i); Entry e = edits.remove(pos); edits.put(pos, e); }
        }
        // Clears the request once everything is restored, which stops the tick handler.
        if (edits.isEmpty()) { requested = false; setDirty(); }
    }
    // Cleanup runs at the end of the server tick, every fourth game tick, while requested.
    @SubscribeEvent public static void tickPre(ServerTickEvent.Pre e) { tick(e); }
    @SubscribeEvent public static void tickPost(ServerTickEvent.Post e) { tick(e); }
    public static void tick(ServerTickEvent e) {
        // Only the Post event maps to the end phase, so the Pre handler always returns here.
        if ((e instanceof ServerTickEvent.Pre ? com.dorrolia.scorchedarchitect.port.TickPhase.START : com.dorrolia.scorchedarchitect.port.TickPhase.END) != com.dorrolia.scorchedarchitect.port.TickPhase.END) return;
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer(); if (server == null) return;
        ServerLevel level = server.getLevel(com.dorrolia.scorchedarchitect.world.WorldContent.ARENA);
        if (level != null && level.getGameTime() % 4L == 0L && get(level).requested) get(level).clean(level);
    }
}
