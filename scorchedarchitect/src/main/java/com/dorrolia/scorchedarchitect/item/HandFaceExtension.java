/*
 * Extrudes a connected surface of one block type by a layer on the clicked side. preview
 * flood-fills across matching blocks, stepping only within the face's plane, and collects the
 * empty cell in front of each, capped at 1,000 cells and 8,000 visited positions. extend copies
 * each source state into its cell after distance, permission, emptiness and entity checks,
 * charging the HandWorkshop supply per block. A snapshot restores any cell not fully accepted, and
 * the supply is always finished.
 */
package com.dorrolia.scorchedarchitect.item;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.BlockSnapshot;
import net.neoforged.neoforge.event.EventHooks;

/** Server-authoritative same-face block extrusion, capped for every invocation. */
public final class HandFaceExtension {
    private HandFaceExtension() { }

    public record Cell(BlockPos source, BlockPos target) { }

    /** Collects empty cells in front of the connected same-block face, up to 1,000. */
    public static List<Cell> preview(Level world, BlockPos start, Direction face) {
        List<Cell> result = new ArrayList<>();
        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        Set<BlockPos> visited = new HashSet<>();
        var block = world.getBlockState(start).getBlock();
        queue.add(start.immutable());
        while (!queue.isEmpty() && result.size() < 1000 && visited.size() < 8000) {
            BlockPos at = queue.removeFirst();
            // Repeats, unloaded positions and blocks of a different Block end the spread there;
            // any state of the same Block matches.
            if (!visited.add(at) || !world.hasChunkAt(at) || !world.getBlockState(at).is(block)) continue;
            BlockPos target = at.relative(face);
            // A cell whose target is unloaded, outside build height or past the border is neither
            // collected nor spread from.
            if (!world.hasChunkAt(target) || world.isOutsideBuildHeight(target)
                    || !world.getWorldBorder().isWithinBounds(target)) continue;
            if (world.isEmptyBlock(target)) result.add(new Cell(at, target));
            // Queues only the four neighbours off the face's axis, so a face pointing up spreads
            // north, south, east and west within one layer.
            for (Direction d : Direction.values()) if (d.getAxis() != face.getAxis()) queue.add(at.relative(d));
        }
        return result;
    }

    public static void extend(ServerPlayer p, BlockHitResult hit) {
        if (!ArchitectHandService.capable(p)) return;
        ServerLevel level = p.level();
        // The clicked block's Block only selects which material is charged; each cell copies its
        // own source state.
        BlockState expected = level.getBlockState(hit.getBlockPos());
        int placed = 0;
        HandWorkshop.MaterialSupply supply = HandWorkshop.materials(p, expected.getBlock());
        try {
            for (Cell cell : preview(level, hit.getBlockPos(), hit.getDirection())) {
                BlockPos at = cell.target;
                // 16384 is a 128-block radius, squared.
                if (p.distanceToSqr(Vec3.atCenterOf(at)) > 16384 || !level.mayInteract(p, at)
                        || !level.isEmptyBlock(at)
                        || !level.getEntitiesOfClass(LivingEntity.class, new AABB(at), LivingEntity::isAlive).isEmpty()) continue;
                if (!supply.available()) break;
                BlockSnapshot snap = BlockSnapshot.create(level.dimension(), level, at);
                boolean accepted = false;
                try {
                    BlockState state = level.getBlockState(cell.source);
                    // Block-entity states are skipped; placement notifies clients only, and
                    // neighbours are updated after acceptance.
                    if (state.hasBlockEntity() || !level.setBlock(at, state, Block.UPDATE_CLIENTS)) continue;
                    // A true result means the placement event was cancelled, so the finally
                    // restores the snapshot.
                    if (EventHooks.onBlockPlace(p, snap, hit.getDirection())) continue;
                    if (!supply.take()) continue;
                    accepted = true; level.updateNeighborsAt(at, state.getBlock()); ++placed;
                } finally {
                    // Any cell placed but not accepted, by cancellation, failed take or exception,
                    // is put back as it was.
                    if (!accepted) snap.restore(Block.UPDATE_ALL);
                }
            }
        } finally { supply.finish(); }
        p.getInventory().setChanged();
        p.inventoryMenu.broadcastChanges();
        String message = "Extended face: " + placed + " blocks (1,000 per use maximum).";
        p.sendOverlayMessage(Component.literal(message));
    }
}
