/*
 * Keeps a saved, per-level record of arena blocks a boss has changed ("scars"), each with its
 * owner, the original and placed block states, and whether it is being released. swordImpact turns
 * floor blocks into lava or magma, and crumble queues a per-boss job that progress uses to walk
 * ThroneFootprint and clear throne blocks to air; both go through replace, which records a scar
 * before changing the block. release marks an owner's scars for restoring and drops its job, and
 * restore later puts the original states back. Each server tick end, tick runs restore and then
 * progress, each with its own per-tick budget.
 */
package com.dorrolia.scorchedarchitect.world;

import com.dorrolia.scorchedarchitect.core.Phase;
import com.dorrolia.scorchedarchitect.core.ThroneFootprint;
import com.dorrolia.scorchedarchitect.core.ThroneMath;
import com.dorrolia.scorchedarchitect.entity.ScorchedArchitectEntity;
import com.dorrolia.scorchedarchitect.port.TickPhase;

import java.util.ArrayDeque;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.EventHooks;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/** Records block changes made by the boss in the arena and restores them once released. */
public final class EncounterScenery extends PortSavedData {
    /**
     * Block states are stored as NBT so they survive saving; releasing means the scar is waiting
     * in restoreQueue to be undone.
     */
    private record Scar(UUID owner, CompoundTag original, CompoundTag placed, boolean releasing) {}
    /**
     * Keyed by BlockPos.asLong; the linked map keeps insertion order across save and load.
     */
    private final LinkedHashMap<Long, Scar> scars = new LinkedHashMap<>();
    /**
     * Cap on recorded scars: replace refuses new changes at this size, and load reads no more than
     * this many.
     */
    private static final int MAX_SCARS = 65536;
    /**
     * Not saved; load rebuilds it from releasing flags. It may hold keys whose scar is gone, and
     * restore skips those.
     */
    private final ArrayDeque<Long> restoreQueue = new ArrayDeque<>();
    /**
     * Throne-cleanup progress for one boss: cursor is the next ThroneFootprint index, retry holds
     * deferred cells, and done is set once the scan has ended and retry is empty.
     */
    private static final class Work {
        int cursor;
        boolean done;
        final LinkedHashSet<Long> retry = new LinkedHashSet<>();
    }
    private final LinkedHashMap<UUID, Work> jobs = new LinkedHashMap<>();
    public static EncounterScenery get(ServerLevel l) {
        return l.getDataStorage().computeIfAbsent(PortSavedData.type("architect_perihelion_scenery", EncounterScenery::new, EncounterScenery::load));
    }
    /**
     * Input is clamped: at most MAX_SCARS scars and 16 jobs, cursor kept within 0..footprint size,
     * and retry keys kept only for cells ThroneMath marks nonzero. Entries without an Owner are
     * dropped; a missing Pos reads as 0.
     */
    public static EncounterScenery load(CompoundTag t) {
        EncounterScenery d = new EncounterScenery();
        var list = t.getListOrEmpty("Scars");
        for (int i = 0; i < Math.min(MAX_SCARS, list.size()); i++) {
            var n = list.getCompoundOrEmpty(i);
            if (n.read("Owner", UUIDUtil.CODEC).isPresent()) {
                d.scars.put(n.getLongOr("Pos", 0), new Scar(n.read("Owner", UUIDUtil.CODEC).orElseThrow(), n.getCompoundOrEmpty("Original"), n.getCompoundOrEmpty("Placed"), n.getBooleanOr("Release", false)));
            }
        }
        var work = t.getListOrEmpty("ThroneJobs");
        for (int i = 0; i < Math.min(16, work.size()); i++) {
            var n = work.getCompoundOrEmpty(i);
            if (n.read("Owner", UUIDUtil.CODEC).isPresent()) {
                var w = new Work();
                w.cursor = Math.max(0, Math.min(ThroneFootprint.size(), n.getIntOr("Cursor", 0)));
                w.done = n.getBooleanOr("Done", false);
                for (long key : n.getLongArray("Retry").orElseGet(() -> new long[0])) {
                    if (w.retry.size() >= ThroneFootprint.size()) break;
                    BlockPos p = BlockPos.of(key);
                    if (ThroneMath.block(p.getX(), p.getY(), p.getZ()) != 0) w.retry.add(key);
                }
                d.jobs.put(n.read("Owner", UUIDUtil.CODEC).orElseThrow(), w);
            }
        }
        // Rebuilds the transient restore queue, so releases that were pending at save time resume
        // after loading.
        d.scars.forEach((key, scar) -> { if (scar.releasing) d.restoreQueue.addLast(key); });
        return d;
    }
    @Override public CompoundTag save(CompoundTag t) {
        var list = new ListTag();
        scars.forEach((p, s) -> {
            var n = new CompoundTag(); n.putLong("Pos", p); n.store("Owner", UUIDUtil.CODEC, s.owner);
            n.put("Original", s.original); n.put("Placed", s.placed); n.putBoolean("Release", s.releasing); list.add(n);
        });
        t.put("Scars", list);
        var work = new ListTag();
        jobs.forEach((id, w) -> {
            var n = new CompoundTag(); n.store("Owner", UUIDUtil.CODEC, id); n.putInt("Cursor", w.cursor); n.putBoolean("Done", w.done);
            n.putLongArray("Retry", w.retry.stream().mapToLong(Long::longValue).toArray()); work.add(n);
        });
        t.put("ThroneJobs", work);
        return t;
    }
    private static BlockState decode(ServerLevel l, CompoundTag n) { return NbtUtils.readBlockState(l.holderLookup(Registries.BLOCK), n); }
    /**
     * True when ReturnLanding reserves the position or any scar is recorded there.
     */
    public static boolean reserved(ServerLevel l, BlockPos p) { return ReturnLanding.reserved(l, p) || get(l).scars.containsKey(p.asLong()); }
    /**
     * Refuses occupied or cap-exceeding keys, block entities, fluids, air, and blocks the boss may
     * not destroy. The scar is stored before setBlock and removed again if setBlock fails, so the
     * map never keeps a scar for an unchanged block. Flag 3 notifies neighbours and sends the
     * change to clients.
     */
    private boolean replace(ScorchedArchitectEntity boss, BlockPos p, BlockState next) {
        ServerLevel l = (ServerLevel) boss.level(); BlockState old = l.getBlockState(p);
        if (scars.size() >= MAX_SCARS || scars.containsKey(p.asLong()) || old.hasBlockEntity() || !old.getFluidState().isEmpty()
                || old.isAir() || !old.canEntityDestroy(l, p, boss) || !EventHooks.onEntityDestroyBlock(boss, p, old)) return false;
        scars.put(p.asLong(), new Scar(boss.getUUID(), NbtUtils.writeBlockState(old), NbtUtils.writeBlockState(next), false)); setDirty();
        if (!l.setBlock(p, next, 3)) { scars.remove(p.asLong()); setDirty(); return false; }
        return true;
    }
    private static boolean enabled(ScorchedArchitectEntity b) {
        return b.level() instanceof ServerLevel l && l.dimension().equals(WorldContent.ARENA) && EventHooks.canEntityGrief(l, b);
    }
    /**
     * Unlike swordImpact, this does not check mobGriefing; progress checks it before doing any
     * work. Each boss is queued at most once, and bosses past 16 are ignored.
     */
    public static void crumble(ScorchedArchitectEntity boss) {
        if (!(boss.level() instanceof ServerLevel l) || !l.dimension().equals(WorldContent.ARENA)) return;
        EncounterScenery d = get(l);
        if (!d.jobs.containsKey(boss.getUUID()) && d.jobs.size() < 16) { d.jobs.put(boss.getUUID(), new Work()); d.setDirty(); }
    }
    /**
     * Unknown or zero ThroneMath codes map to air.
     */
    private static BlockState expected(BlockPos p) {
        return switch (ThroneMath.block(p.getX(), p.getY(), p.getZ())) {
            case 1 -> Blocks.BASALT.defaultBlockState();
            case 2 -> Blocks.POLISHED_BLACKSTONE_BRICKS.defaultBlockState();
            case 3 -> WorldContent.CHISELED_BLACK_SANDSTONE.get().defaultBlockState();
            case 4 -> Blocks.SHROOMLIGHT.defaultBlockState();
            default -> Blocks.AIR.defaultBlockState();
        };
    }
    /** Returns -1 to retry later, 0 to skip the cell and 1 when a throne block was removed. */
    private int removeThrone(ScorchedArchitectEntity boss, BlockPos p) {
        // An unloaded chunk defers the cell. An existing scar also defers it while it is being
        // restored, and otherwise the cell is skipped.
        ServerLevel l = (ServerLevel) boss.level(); if (!l.hasChunkAt(p)) return -1;
        if (scars.containsKey(p.asLong())) return scars.get(p.asLong()).releasing ? -1 : 0; BlockState original = expected(p), old = l.getBlockState(p);
        // Only a cell holding the expected throne block or SummitPolish's older throne state is
        // cleared.
        if ((old.equals(original) || old.equals(SummitPolish.oldThrone(p))) && !old.hasBlockEntity() && old.getFluidState().isEmpty()) {
            // Any living entity other than the boss touching the block defers the removal.
            if (!l.getEntitiesOfClass(LivingEntity.class, new AABB(p).inflate(0.1), e -> e != boss && e.isAlive()).isEmpty()) return -1;
            if (!replace(boss, p, Blocks.AIR.defaultBlockState())) return -1;
            // Particles are sent only for cells whose packed key has its low four bits clear,
            // which thins the effect.
            if ((p.asLong() & 15L) == 0) l.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, old), p.getX() + .5, p.getY() + .5, p.getZ() + .5, 2, .4, .3, .4, .025);
            return 1;
        }
        return 0;
    }
    /**
     * Budget is shared across all jobs in one call: 128 removals and 1024 visited cells, with
     * earlier-inserted jobs served first. A job waits while its boss is not found in this level,
     * is removed or dormant, is in a finale phase, has griefing disabled, or is in INTRO before
     * 314 phase ticks.
     */
    private void progress(ServerLevel l) {
        int changed = 0, visited = 0;
        for (var entry : jobs.entrySet()) {
            Work w = entry.getValue();
            if (w.done || !(l.getEntity(entry.getKey()) instanceof ScorchedArchitectEntity boss) || boss.isRemoved() || boss.dormant() || boss.encounter().phase().finale() || !enabled(boss) || (boss.encounter().phase() == Phase.INTRO && boss.encounter().phaseTicks() < 314)) continue;
            while (w.cursor < ThroneFootprint.size() && changed < 128 && visited < 1024) {
                var cell = ThroneFootprint.at(w.cursor++); BlockPos p = new BlockPos(cell.x(), cell.y(), cell.z());
                // Each visited cell advances the cursor even when it is deferred, so the forward
                // scan always ends. Deferred cells go into retry.
                int result = removeThrone(boss, p); if (result < 0) w.retry.add(p.asLong()); if (result > 0) ++changed; ++visited; setDirty();
            }
            // Retries run only after the scan finishes and only on game ticks divisible by 40. A
            // result of 0 or 1 drops the key; -1 leaves it for the next pass.
            if (w.cursor == ThroneFootprint.size() && l.getGameTime() % 40 == 0) for (var it = w.retry.iterator(); it.hasNext() && changed < 128 && visited < 1024;) {
                int result = removeThrone(boss, BlockPos.of(it.next())); ++visited; if (result >= 0) { it.remove(); setDirty(); } if (result > 0) ++changed;
            }
            if (w.cursor == ThroneFootprint.size() && w.retry.isEmpty()) { w.done = true; setDirty(); }
            if (changed >= 128 || visited >= 1024) break;
        }
    }
    public static String throneStatus(ScorchedArchitectEntity boss) {
        if (!(boss.level() instanceof ServerLevel l) || !l.dimension().equals(WorldContent.ARENA)) return "No generated summit throne here.";
        Work w = get(l).jobs.get(boss.getUUID());
        return "Throne cleanup: " + (w == null ? "not queued" : w.done ? "complete" : "running / retrying") + " | scanned " + (w == null ? 0 : w.cursor) + "/" + ThroneFootprint.size() + " | deferred " + (w == null ? 0 : w.retry.size()) + " | mobGriefing allowed=" + enabled(boss);
    }

    /**
     * Scans offsets within a 9x9 square at y=176 where dx²+dz² ≤ 18; for example, (3,3) gives 18
     * and is kept, while (4,2) gives 20 and is skipped. Cells whose centre is more than 43 blocks
     * from the origin horizontally are skipped.
     */
    public static void swordImpact(ScorchedArchitectEntity boss, double x, double z) {
        if (!enabled(boss)) return; ServerLevel l = (ServerLevel) boss.level(); EncounterScenery d = get(l);
        int bx = (int) Math.floor(x), bz = (int) Math.floor(z);
        for (int dx = -4; dx <= 4; dx++) for (int dz = -4; dz <= 4; dz++) if (dx * dx + dz * dz <= 18) {
            BlockPos p = new BlockPos(bx + dx, 176, bz + dz); if (!l.hasChunkAt(p) || Math.hypot(p.getX()+.5, p.getZ()+.5)>43) continue;
            BlockState old = l.getBlockState(p);
            if (old.is(Blocks.DEEPSLATE_TILES) || old.is(Blocks.CRACKED_DEEPSLATE_TILES)
                    || old.is(Blocks.POLISHED_BLACKSTONE) || old.is(Blocks.DEEPSLATE_BRICKS)
                    || old.is(Blocks.BLACKSTONE)) {
                // Offsets with dx²+dz² ≤ 3 (the centre and its eight neighbours) become contained
                // lava and the rest become magma. replace may still refuse the cell.
                d.replace(boss, p, dx*dx+dz*dz<=3 ? WorldContent.CONTAINED_LAVA.get().defaultBlockState() : Blocks.MAGMA_BLOCK.defaultBlockState());
            }
        }
    }
    /**
     * Scars already releasing are not queued again. Throne removals are also scars owned by this
     * boss, so they are restored too, and removing the job stops further clearing.
     */
    public static void release(ServerLevel l, UUID id) {
        EncounterScenery d = get(l); d.scars.replaceAll((key, scar) -> {
            if (scar.owner.equals(id) && !scar.releasing) { d.restoreQueue.addLast(key); return new Scar(scar.owner, scar.original, scar.placed, true); }
            return scar;
        }); d.jobs.remove(id); d.setDirty();
    }
    private void restore(ServerLevel l) {
        // The visit count is capped by the queue size at entry, so a key put back this tick is not
        // seen twice in the same call.
        int visits = Math.min(512, restoreQueue.size()), changed = 0;
        while (visits-- > 0 && changed < 128) {
            long key = restoreQueue.removeFirst(); Scar s = scars.get(key); if (s == null || !s.releasing) continue; BlockPos p = BlockPos.of(key);
            if (!l.hasChunkAt(p) || !l.getEntitiesOfClass(LivingEntity.class, new AABB(p).inflate(.05), Entity::isAlive).isEmpty()) { restoreQueue.addLast(key); continue; }
            BlockState placed = decode(l, s.placed), original = decode(l, s.original);
            // The original is written back only if the block still holds the placed state.
            // Otherwise the scar is dropped and the block is left as it is. A failed setBlock
            // keeps the scar queued.
            if (l.getBlockState(p).equals(placed)) { if (!l.setBlock(p, original, 3)) { restoreQueue.addLast(key); continue; } ++changed; }
            scars.remove(key); setDirty();
        }
    }
    @SubscribeEvent public static void tickPre(ServerTickEvent.Pre e) { tick(e); }
    @SubscribeEvent public static void tickPost(ServerTickEvent.Post e) { tick(e); }
    public static void tick(ServerTickEvent e) {
        // Both subscriptions lead here; only the END (Post) tick does any work.
        if ((e instanceof ServerTickEvent.Pre ? TickPhase.START : TickPhase.END) != TickPhase.END) return;
        var s = ServerLifecycleHooks.getCurrentServer(); if (s == null) return; ServerLevel l = s.getLevel(WorldContent.ARENA);
        // restore runs first, so cells whose scars it removes are no longer treated as scarred by
        // removeThrone in the same tick.
        if (l != null) { EncounterScenery d = get(l); d.restore(l); d.progress(l); }
    }
}
