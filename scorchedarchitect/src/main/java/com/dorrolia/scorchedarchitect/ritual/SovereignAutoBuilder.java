/*
 * Builds the complete Sanctum for a player over several server ticks, using inventory blocks in
 * Survival and placing freely in Creative. request checks the guide, a short cooldown, the
 * distance and that every blueprint position is loaded and in bounds. It then queues the rotated
 * target states, sorted bottom-up, as a per-player job. tick must be called repeatedly to drain
 * that queue within a per-tick budget, placing through place and counting each outcome. JOBS and
 * READY are static maps keyed by player UUID; forget drops one player's entries and clear drops
 * all of them.
 */
package com.dorrolia.scorchedarchitect.ritual;

import com.dorrolia.scorchedarchitect.core.SovereignRitualBlueprint;
import com.dorrolia.scorchedarchitect.event.AttunementTestCommands;
import com.dorrolia.scorchedarchitect.init.ItemRegistry;
import com.dorrolia.scorchedarchitect.item.ArchitectHandService;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.BlockSnapshot;
import net.neoforged.neoforge.event.EventHooks;

/** Survival helper: inventory-backed by default, unrestricted in Creative. */
public final class SovereignAutoBuilder {

    /**
     * One target position with the block state that should end up there, already rotated for the
     * job's turn.
     */
    private record Cell(BlockPos pos, BlockState state) {}
    private static final class Job {
        final ServerLevel level; final BlockPos anchor; final int turn;
        /**
         * placed, matched, missing and blocked tally what happened to each dequeued cell for the
         * final report; age counts ticks with cells still queued and paces the progress overlay.
         */
        final ArrayDeque<Cell> cells; int placed, matched, missing, blocked, age;
        Job(ServerLevel level, BlockPos anchor, int turn, List<Cell> cells) {
            this.level = level; this.anchor = anchor; this.turn = turn; this.cells = new ArrayDeque<>(cells);
        }
    }

    /**
     * Holds at most one job per player; an accepted request replaces any running job, and its
     * counters restart from zero.
     */
    private static final Map<UUID, Job> JOBS = new HashMap<>();
    /**
     * Game time before which a further request from that player is ignored.
     */
    private static final Map<UUID, Long> READY = new HashMap<>();

    private static void tell(ServerPlayer player, String message, boolean overlay) {
        if (overlay) player.sendOverlayMessage(Component.literal(message));
        else player.sendSystemMessage(Component.literal(message));
    }

    public static boolean active(ServerPlayer player) { return JOBS.containsKey(player.getUUID()); }
    private static boolean holds(ServerPlayer player) {
        return player.getMainHandItem().is(ItemRegistry.SOVEREIGN_FIELD_GUIDE.get())
                || player.getOffhandItem().is(ItemRegistry.SOVEREIGN_FIELD_GUIDE.get());
    }
    /**
     * Requires the field guide in either hand as well as ArchitectHandService.capable.
     */
    private static boolean allowed(ServerPlayer player) { return holds(player) && ArchitectHandService.capable(player); }

    /**
     * stop skips every other check; turn indexes Rotation.values(), so only 0 to 3 is accepted.
     */
    public static void request(ServerPlayer player, BlockPos anchor, int turn, boolean stop) {
        if (stop) { if (JOBS.remove(player.getUUID()) != null) tell(player, "Auto-build stopped. Placed blocks are kept.", false); return; }
        if (!allowed(player) || turn < 0 || turn > 3 || anchor == null) return;
        ServerLevel level = player.level();
        long now = level.getGameTime();
        // For example, a request at game time 100 sets READY to 110, so requests at 101 to 109
        // return silently. The cooldown is set even when distance or bounds then refuse the
        // request.
        if (now < READY.getOrDefault(player.getUUID(), 0L)) return;
        READY.put(player.getUUID(), now + 10L);
        // Comparing squared distance against 6400 avoids a square root; tick rechecks the same
        // 80-block limit.
        if (player.distanceToSqr(Vec3.atCenterOf(anchor)) > 80.0 * 80.0) {
            tell(player, "Move within 80 blocks of the guide to build.", false); return;
        }
        ArrayList<Cell> cells = new ArrayList<>();
        // Any single out-of-bounds or unloaded position rejects the whole request, so no partial
        // job is queued.
        for (SovereignRitualBlueprint.Block b : SovereignRitualBlueprint.blocks(0)) {
            BlockPos at = SovereignPedestalLedger.transform(anchor, turn, b.x(), b.y(), b.z());
            if (level.isOutsideBuildHeight(at) || !level.getWorldBorder().isWithinBounds(at)) {
                tell(player, "The complete Sanctum must fit inside the world height and border.", false); return;
            }
            if (!level.hasChunkAt(at)) { tell(player, "Move closer so the entire guide area is loaded, then try again.", false); return; }
            // The state is rotated by the same turn used to transform its position, so directional
            // blocks match the rotated layout.
            cells.add(new Cell(at, AttunementTestCommands.state(b.material()).rotate(Rotation.values()[turn])));
        }
        // Sorting by Y, then Z, then X builds layer by layer from the bottom up.
        cells.sort(Comparator.comparingInt((Cell c) -> c.pos.getY()).thenComparingInt(c -> c.pos.getZ()).thenComparingInt(c -> c.pos.getX()));
        JOBS.put(player.getUUID(), new Job(level, anchor.immutable(), turn, cells));
        tell(player, player.isCreative() ? "Building the complete Sanctum. Hold the field guide to continue."
                : "Building with inventory blocks. Hold the field guide; missing materials can be added and resumed.", false);
    }

    /**
     * Returns the first slot whose block item is the expected block, or one that
     * SovereignPedestalLedger.same accepts by its default state, or -1 if none does. Slots 0 to 35
     * and 40 are scanned.
     */
    private static int supply(ServerPlayer player, BlockState expected) {
        for (int slot = 0; slot <= 40; slot++) {
            if (slot >= 36 && slot < 40) continue; // Preserve the worn armor.
            ItemStack stack = player.getInventory().getItem(slot);
            if (!stack.isEmpty() && stack.getItem() instanceof BlockItem item
                    && (item.getBlock() == expected.getBlock() || SovereignPedestalLedger.same(item.getBlock().defaultBlockState(), expected))) return slot;
        }
        return -1;
    }

    /**
     * Returns false without changing the world if the cell is unloaded, outside the border or not
     * interactable, holds a block entity, is not air, or contains a living entity.
     */
    private static boolean place(ServerPlayer player, Job job, Cell cell, BlockState state) {
        ServerLevel level = job.level; BlockPos at = cell.pos;
        if (!level.hasChunkAt(at) || !level.getWorldBorder().isWithinBounds(at)
                || !level.mayInteract(player, at) || level.getBlockEntity(at) != null
                || !level.getBlockState(at).isAir()) return false;
        if (!level.getEntitiesOfClass(LivingEntity.class, new AABB(at), e -> e.isAlive()).isEmpty()) return false;
        BlockSnapshot snapshot = BlockSnapshot.create(level.dimension(), level, at);
        boolean accepted = false;
        try {
            // Flag 2 sends the change to clients without neighbour updates; those are issued only
            // once the placement event is not cancelled.
            if (!level.setBlock(at, state, 2)) return false;
            // The block is set first so the event sees the new state; a handler that cancels it
            // makes this branch return false.
            if (EventHooks.onBlockPlace(player, snapshot, Direction.UP)) return false;
            accepted = true;
            level.updateNeighborsAt(at, state.getBlock());
            return true;
        } finally {
            // Any exit before acceptance, including an exception, puts the snapshot's original
            // block back with flag 3.
            if (!accepted) snapshot.restore(3);
        }
    }

    public static void tick(ServerPlayer player) {
        Job job = JOBS.get(player.getUUID()); if (job == null) return;
        // Leaving the level, losing the guide or moving beyond 80 blocks discards the job.
        // Resuming needs a new request, which re-queues every cell and counts the blocks already
        // placed as matched.
        if (!allowed(player) || player.level() != job.level || player.distanceToSqr(Vec3.atCenterOf(job.anchor)) > 80.0 * 80.0) {
            JOBS.remove(player.getUUID()); tell(player, "Auto-build paused. Hold the guide near the site and press Auto-build to resume.", false); return;
        }
        // With a budget of 24 in Survival, a queue of 240 cells takes at least 10 ticks.
        int budget = player.isCreative() ? 128 : 24;
        for (int n = 0; n < budget && !job.cells.isEmpty(); n++) {
            Cell cell = job.cells.removeFirst(); BlockState actual = job.level.getBlockState(cell.pos);
            // Each cell is dequeued once per job, so missing or blocked cells are not retried
            // until a new request.
            if (SovereignPedestalLedger.same(actual, cell.state)) { job.matched++; continue; }
            if (!actual.isAir()) { job.blocked++; continue; }
            // Creative uses slot -1, so no inventory is searched or consumed.
            int slot = player.isCreative() ? -1 : supply(player, cell.state);
            if (!player.isCreative() && slot < 0) { job.missing++; continue; }
            BlockState state = cell.state;
            // When the stocked item is an accepted substitute rather than the exact block, its
            // default state is placed instead of the rotated blueprint state.
            if (slot >= 0 && player.getInventory().getItem(slot).getItem() instanceof BlockItem item && item.getBlock() != state.getBlock())
                state = item.getBlock().defaultBlockState();
            if (!place(player, job, cell, state)) { job.blocked++; continue; }
            // The item is consumed only after a successful placement.
            if (slot >= 0) player.getInventory().getItem(slot).shrink(1);
            job.placed++;
            // Plays a sound on the 1st, 25th, 49th and every later 24th placement, so fast builds
            // do not spam sound.
            if (job.placed % 24 == 1) job.level.playSound(null, cell.pos, SoundEvents.STONE_PLACE, SoundSource.BLOCKS, 0.30f, 1.15f);
        }
        player.getInventory().setChanged(); player.inventoryMenu.broadcastChanges();
        if (job.cells.isEmpty()) {
            // Only a run with no missing or blocked cells checks the finished structure; a full
            // match registers sites 0 to 3 with the same anchor and turn.
            if (job.missing == 0 && job.blocked == 0) {
                // Register all four sites only if the finished structure matches the blueprint.
                SovereignPedestalLedger.Site base = new SovereignPedestalLedger.Site(job.anchor, job.turn, 0);
                if (SovereignPedestalLedger.matches(job.level, base)) {
                    SovereignPedestalLedger ledger = SovereignPedestalLedger.get(job.level);
                    for (int index = 0; index < 4; index++) ledger.register(new SovereignPedestalLedger.Site(job.anchor, job.turn, index));
                }
            }
            JOBS.remove(player.getUUID());
            tell(player, "Auto-build: " + job.placed + " placed, " + job.matched + " already correct, " + job.missing + " missing materials, "
                    + job.blocked + " obstructed/protected. " + (job.missing + job.blocked == 0 ? "Sanctum complete." : "Add materials or clear marked obstructions, then resume."), false);
        } else if (++job.age % 20 == 0) tell(player, "Building Sanctum: " + job.placed + " placed; " + job.cells.size() + " positions left.", true);
    }

    public static void forget(ServerPlayer player) { JOBS.remove(player.getUUID()); READY.remove(player.getUUID()); }
    public static void clear() { JOBS.clear(); READY.clear(); }
    private SovereignAutoBuilder() {}
}
