/*
 * Queues each player who receives an arena chunk and, on the next post-tick, has the level's chunk
 * source re-run its movement update for them, refreshing entity tracking. Only players still
 * present and still in the level that sent the chunk are processed.
 */
package com.dorrolia.scorchedarchitect.combat;

import com.dorrolia.scorchedarchitect.world.WorldContent;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.level.ChunkWatchEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/** Refreshes entity tracking on the next server tick for players who were sent arena chunks. */
public final class ArenaEntityDelivery {
    /**
     * Identity keys mean each player object appears once however many chunks it receives in a
     * tick, with the latest level winning.
     */
    private static final Map<ServerPlayer, ServerLevel> PENDING = new IdentityHashMap<>();

    private ArenaEntityDelivery() {}

    @SubscribeEvent
    public static void sent(ChunkWatchEvent.Sent event) {
        if (event.getLevel().dimension().equals(WorldContent.ARENA))
            PENDING.put(event.getPlayer(), event.getLevel());
    }

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        // Takes a snapshot and clears the queue first, so chunks sent during processing wait for
        // the next tick.
        Map<ServerPlayer, ServerLevel> ready = new IdentityHashMap<>(PENDING);
        PENDING.clear();
        ready.forEach((player, level) -> {
            if (!player.isRemoved() && player.level() == level)
                level.getChunkSource().move(player);
        });
    }

    @SubscribeEvent public static void stop(ServerStoppingEvent event) { PENDING.clear(); }
}
