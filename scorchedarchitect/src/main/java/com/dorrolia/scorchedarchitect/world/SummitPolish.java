/*
 * Chunk load events feed two queues that the server tick drains. One holds deferred connection
 * refreshes for chunks that have profiles, and at most two of them run per tick. The other holds
 * jobs that walk each nearby arena chunk eight columns per tick, changing blocks whose generated
 * material differs between the old and current summit layouts. The queued set lets each chunk hold
 * at most one job, and the stopping hook clears all three structures. The class also forwards
 * chunk watch, chunk unload and level load events to StarwireCover, and it exposes the old throne
 * block mapping.
 */
package com.dorrolia.scorchedarchitect.world;

import com.dorrolia.scorchedarchitect.core.ArenaLayout;
import com.dorrolia.scorchedarchitect.core.UnpolishedSummit;
import com.dorrolia.scorchedarchitect.core.UnpolishedThrone;
import com.dorrolia.scorchedarchitect.entity.ScorchedArchitectEntity;
import com.dorrolia.scorchedarchitect.port.TickPhase;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.level.ChunkWatchEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/** Incrementally reshapes loaded arena chunks from the old summit layout to the current one, skipping edited or occupied cells. */
public final class SummitPolish {
    /**
     * A pending reshape of one chunk. column is the next cell index, from 0 to 255, and it is read
     * as x = column % 16 and z = column / 16 inside the chunk.
     */
    private record Job(ServerLevel level, ChunkPos chunk, int column) {}

    private static final ArrayDeque<Job> jobs = new ArrayDeque<>();
    /**
     * Packed chunk positions that have a job in jobs. An entry leaves only when its job finishes
     * or finds the chunk unloaded, so reloading a chunk still in progress adds no second job.
     */
    private static final Set<Long> queued = new HashSet<>();
    /**
     * The load handler adds to this queue directly rather than through the server executor, and
     * tick drains it.
     */
    private static final Queue<Runnable> connectionUpdates = new ConcurrentLinkedQueue<>();

    private SummitPolish() {}

    @SubscribeEvent
    public static void bindStarwire(LevelEvent.Load event) {
        if (event.getLevel() instanceof ServerLevel level) StarwireCover.bind(level);
    }

    @SubscribeEvent
    public static void watchStarwire(ChunkWatchEvent.Watch event) {
        StarwireCover.watch(event.getLevel(), event.getPlayer(), event.getPos());
    }

    @SubscribeEvent
    public static void forgetStarwire(ChunkEvent.Unload event) {
        if (event.getLevel() instanceof Level level) StarwireCover.forgetChunk(level, event.getChunk().getPos());
    }

    @SubscribeEvent
    public static void loaded(ChunkEvent.Load event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        if (event.getChunk() instanceof LevelChunk chunk) {
            SuspendedStarlightBlock.restoreMissingCores(chunk);
            ChunkPos position = chunk.getPos();
            // The refresh runs only if the chunk source still returns this same chunk object when
            // the update is polled, so a chunk that was unloaded or replaced in the meantime is
            // skipped.
            if (StellarConnections.hasProfiles(chunk)) connectionUpdates.add(() -> {
                if (level.getChunkSource().getChunkNow(position.x(), position.z()) == chunk)
                    StellarConnections.refresh(level, chunk);
            });
        }
        if (!level.dimension().equals(WorldContent.ARENA)) return;
        ChunkPos chunk = event.getChunk().getPos();
        // Only chunks within 24 chunk coordinates of the origin on both axes are reshaped, which
        // is a 49 by 49 chunk square.
        if (Math.abs(chunk.x()) > 24 || Math.abs(chunk.z()) > 24) return;
        // The enqueue is posted to the server's executor, so jobs and queued are changed on the
        // server thread, where tick reads them.
        level.getServer().execute(() -> {
            if (queued.add(chunk.pack())) jobs.add(new Job(level, chunk, 0));
        });
    }

    /**
     * Any code from UnpolishedThrone outside 1 to 4 yields air.
     */
    public static BlockState oldThrone(BlockPos pos) {
        return switch (UnpolishedThrone.block(pos.getX(), pos.getY(), pos.getZ())) {
            case 1 -> Blocks.BASALT.defaultBlockState();
            case 2 -> Blocks.POLISHED_BLACKSTONE_BRICKS.defaultBlockState();
            case 3 -> WorldContent.CHISELED_BLACK_SANDSTONE.get().defaultBlockState();
            case 4 -> Blocks.SHROOMLIGHT.defaultBlockState();
            default -> Blocks.AIR.defaultBlockState();
        };
    }

    @SubscribeEvent
    public static void tickPre(ServerTickEvent.Pre event) { tick(event); }

    @SubscribeEvent
    public static void tickPost(ServerTickEvent.Post event) { tick(event); }

    public static void tick(ServerTickEvent event) {
        // Pre events map to START and return here, so the work below runs once per server tick, on
        // Post.
        if ((event instanceof ServerTickEvent.Pre ? TickPhase.START : TickPhase.END) != TickPhase.END) return;
        StarwireNetworks.tick();
        // At most two connection refreshes run per tick, and the rest wait for later ticks.
        for (int i = 0; i < 2; i++) {
            Runnable update = connectionUpdates.poll();
            if (update == null) break;
            update.run();
        }
        if (jobs.isEmpty()) return;
        // Only one job advances per tick. An unfinished job goes to the back of the queue, so
        // loaded chunks take turns.
        Job job = jobs.removeFirst();
        ServerLevel level = job.level;
        ChunkPos chunk = job.chunk;
        // The job of an unloaded chunk is dropped and its key released, so loading the chunk again
        // restarts it from column 0.
        if (!level.hasChunk(chunk.x(), chunk.z())) { queued.remove(chunk.pack()); return; }
        // Chunks -4 to 4 on both axes are deferred while any awake, not removed
        // ScorchedArchitectEntity is inside the 192 by 192 block box around the origin. In that
        // case the job is requeued unchanged and tried again on a later tick.
        boolean arena = Math.abs(chunk.x()) < 5 && Math.abs(chunk.z()) < 5;
        if (arena && !level.getEntitiesOfClass(ScorchedArchitectEntity.class,
                new AABB(-96, 0, -96, 96, 384, 96), boss -> !boss.dormant() && !boss.isRemoved()).isEmpty()) {
            jobs.addLast(job);
            return;
        }

        // Eight cells are done per pass, so a full chunk takes 32 passes. For example, column 248
        // gives end 256 and finishes the chunk.
        int end = Math.min(256, job.column + 8);
        for (int cell = job.column; cell < end; cell++) {
            int x = chunk.getMinBlockX() + cell % 16, z = chunk.getMinBlockZ() + cell / 16;
            UnpolishedSummit.Column before = UnpolishedSummit.column(x, z);
            ArenaLayout.Column after = ArenaLayout.column(x, z);
            // The scan runs from y 60 up to the higher of the two column tops, so it also reaches
            // blocks that only one of the layouts places.
            for (int y = 60; y <= Math.max(before.top(), after.top()); y++) {
                UnpolishedSummit.Material old = UnpolishedSummit.at(before, y);
                ArenaLayout.Material next = ArenaLayout.at(after, y);
                // Materials are compared by enum name across the two layouts, and equal names mean
                // nothing changes at this height.
                if (old.name().equals(next.name())) continue;
                BlockPos at = new BlockPos(x, y, z);
                // Scenery reservations, cells the build ledger records as edited, and any block
                // entity are all left alone.
                if (EncounterScenery.reserved(level, at) || ArenaBuildLedger.edited(level, at) || level.getBlockEntity(at) != null) continue;
                BlockState actual = level.getBlockState(at);
                // The old material is converted by name into ArenaLayout.Material, so every
                // UnpolishedSummit material name must exist there or valueOf throws. A block is
                // replaced only if it still equals what the old material generated and holds no
                // fluid, so changes missing from the ledger also survive.
                BlockState expected = AshenChunkGenerator.materialState(ArenaLayout.Material.valueOf(old.name()));
                if (!actual.equals(expected) || !actual.getFluidState().isEmpty()) continue;
                BlockState desired = AshenChunkGenerator.materialState(next);
                // Clearing to air always goes ahead. A solid replacement is placed only when no
                // living entity's box touches the block, and flag 3 sends block updates and
                // notifies clients.
                if (desired.isAir() || level.getEntitiesOfClass(LivingEntity.class, new AABB(at)).isEmpty())
                    level.setBlock(at, desired, 3);
            }
        }
        // An unfinished job resumes from end on a later pass. A finished chunk's key is released,
        // so a later load queues it again.
        if (end < 256) jobs.addLast(new Job(level, chunk, end));
        else queued.remove(chunk.pack());
    }

    @SubscribeEvent
    public static void stop(ServerStoppingEvent event) {
        // Clearing the static state here stops jobs holding ServerLevel references from outliving
        // the server.
        StarwireNetworks.stop();
        connectionUpdates.clear();
        jobs.clear();
        queued.clear();
    }
}
