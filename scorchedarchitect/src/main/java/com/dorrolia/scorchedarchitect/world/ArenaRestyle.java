/*
 * Runs one restyle job over the legacy arena, spread across server ticks. begin checks the
 * dimension, that no job is running and that no boss is present, then stores the job; the
 * Post-tick handler advances it. Each tick scans up to 32 columns of a 168×168 grid centred on the
 * origin and compares each block from y=70 to y=114 with the legacy material LegacyArenaLayout
 * expects there, swapping matches for the mapped block. Progress and the summary go to the
 * requester when online, and a server stop discards the job.
 */
package com.dorrolia.scorchedarchitect.world;

import com.dorrolia.scorchedarchitect.core.LegacyArenaLayout;
import com.dorrolia.scorchedarchitect.entity.ScorchedArchitectEntity;
import com.dorrolia.scorchedarchitect.port.TickPhase;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Opt-in upgrade for the legacy colosseum. It replaces only exact legacy-generated masonry
 * states in loaded chunks with the new blocks and never rebuilds terrain. A player-placed block
 * in a loaded arena can be indistinguishable from generated masonry, so the pass only runs when
 * explicitly started by a player.
 */
public final class ArenaRestyle {
    /**
     * At most one job server-wide; null when idle.
     */
    private static Job job;

    private ArenaRestyle() {}

    public static boolean begin(ServerPlayer player) {
        ServerLevel level = player.level();
        if (!level.dimension().equals(WorldContent.LEGACY_ARENA)) {
            return fail(player, "Restyle only applies to the legacy colosseum. Use /architect arena enter for the new summit.");
        }
        if (job != null) return fail(player, "A restyle pass is already running.");
        if (hasBoss(level)) return fail(player, "Remove the boss before restyling. Back up this world first.");
        job = new Job(level, player.getUUID());
        player.sendSystemMessage(Component.literal(
            "Restyle started: exact generated legacy masonry only, loaded chunks only. "
                + "Identical player-placed replacement blocks cannot be distinguished. Keep this area loaded; no geometry is rebuilt."));
        return true;
    }

    private static boolean fail(ServerPlayer player, String message) {
        player.sendSystemMessage(Component.literal(message));
        return false;
    }

    private static boolean hasBoss(ServerLevel level) {
        // Any boss not removed with x and z in [-100, 100] and y in [0, 256] counts.
        return !level.getEntitiesOfClass(ScorchedArchitectEntity.class,
            new AABB(-100, 0, -100, 100, 256, 100), b -> !b.isRemoved()).isEmpty();
    }

    @SubscribeEvent public static void tickPre(ServerTickEvent.Pre event) { tick(event); }
    @SubscribeEvent public static void tickPost(ServerTickEvent.Post event) { tick(event); }

    public static void tick(ServerTickEvent event) {
        // Pre is ignored, so the job advances once per server tick.
        if ((event instanceof ServerTickEvent.Pre ? TickPhase.START : TickPhase.END) != TickPhase.END || job == null) return;
        Job current = job;
        // ticks is post-incremented from 0, so the boss check runs on the first handled tick and
        // every 20th after; a stop reports no counts.
        if (current.ticks++ % 20 == 0 && hasBoss(current.level)) {
            current.tell("Restyle stopped because a boss was summoned."); job = null; return;
        }
        // cursor walks 28,224 columns row by row: 0 is (-84,-84), 168 is (-83,-84), 28223 is
        // (83,83). At 32 per tick a full pass takes 882 ticks.
        for (int n = 0; n < 32 && current.cursor < 168 * 168; n++, current.cursor++) {
            int x = current.cursor / 168 - 84;
            int z = current.cursor % 168 - 84;
            LegacyArenaLayout.Column col = LegacyArenaLayout.column(x, z);
            // Columns beyond layout radius 84 are skipped without being counted.
            if (col.radius() > 84) continue;
            // Loading is checked at one position per column; unloaded columns are counted and
            // never revisited in this pass.
            if (!current.level.hasChunkAt(new BlockPos(x, 72, z))) { current.skipped++; continue; }
            for (int y = 70; y <= 114; y++) {
                LegacyArenaLayout.Material material = LegacyArenaLayout.at(col, y);
                Block expected = legacy(material), replacement = replacement(material);
                // Materials with no mapping on either side are left alone.
                if (expected == null || replacement == null) continue;
                BlockPos pos = new BlockPos(x, y, z);
                BlockState state = current.level.getBlockState(pos);
                // Flag 2 updates clients without neighbour updates.
                if (state.is(expected) && !state.hasBlockEntity()
                    && current.level.setBlock(pos, replacement.defaultBlockState(), Block.UPDATE_CLIENTS)) current.changed++;
            }
        }
        if (current.cursor >= 168 * 168) {
            current.tell("Restyle complete: " + current.changed + " masonry blocks changed; " + current.skipped
                + " unloaded columns skipped. Run again after loading skipped areas if needed.");
            job = null;
        } else if (current.ticks % 100 == 0) {
            // Integer percentage: cursor 14112 gives 14112 * 100 / 28224 = 50%.
            current.tell("Restyle " + current.cursor * 100 / (168 * 168) + "% — " + current.changed + " blocks changed.");
        }
    }

    private static Block legacy(LegacyArenaLayout.Material material) {
        return switch (material) {
            case DEEPSLATE -> Blocks.DEEPSLATE; case TILES -> Blocks.DEEPSLATE_TILES;
            case CRACKED -> Blocks.CRACKED_DEEPSLATE_TILES; case BRICKS -> Blocks.DEEPSLATE_BRICKS;
            case BASALT -> Blocks.BASALT; case POLISHED_BASALT -> Blocks.POLISHED_BASALT;
            case MAGMA -> Blocks.MAGMA_BLOCK; case SHROOMLIGHT -> Blocks.SHROOMLIGHT;
            default -> null;
        };
    }

    private static Block replacement(LegacyArenaLayout.Material material) {
        // TILES and CRACKED both become sovereign tiles, and MAGMA and SHROOMLIGHT both become
        // ember lanterns, so a changed block does not show which legacy block it was.
        return switch (material) {
            case DEEPSLATE -> WorldContent.ABYSSAL_STONE.get(); case TILES -> WorldContent.SOVEREIGN_TILES.get();
            case CRACKED -> WorldContent.SOVEREIGN_TILES.get(); case BRICKS -> WorldContent.CINDER_BRICKS.get();
            case BASALT -> WorldContent.RELIC_BASALT.get(); case POLISHED_BASALT -> WorldContent.ENGRAVED_BASALT.get();
            case MAGMA -> WorldContent.EMBER_LANTERN.get(); case SHROOMLIGHT -> WorldContent.EMBER_LANTERN.get();
            default -> null;
        };
    }

    @SubscribeEvent public static void stop(ServerStoppingEvent event) { job = null; }

    /**
     * Mutable progress for one pass; the requester is kept by UUID and resolved on each message,
     * so it reaches them after a relog.
     */
    private static final class Job {
        final ServerLevel level; final UUID requester;
        /**
         * cursor is the next column index, ticks the handled ticks, changed the blocks swapped,
         * and skipped the unloaded columns.
         */
        int cursor, ticks, changed, skipped;
        Job(ServerLevel level, UUID requester) { this.level = level; this.requester = requester; }
        void tell(String message) {
            ServerPlayer player = level.getServer().getPlayerList().getPlayer(requester);
            if (player != null) player.sendSystemMessage(Component.literal(message));
        }
    }
}
