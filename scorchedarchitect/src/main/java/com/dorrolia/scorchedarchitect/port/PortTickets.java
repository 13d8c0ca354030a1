/*
 * Keeps chunks loaded for restoration work. Each hold records an owner with an expiry 80 game
 * ticks ahead and adds a radius-0 restoration ticket. A release removes that owner, drops any
 * expired owners, and removes the ticket only once no owner is left. Arrival tickets are not
 * tracked at all. The server tick handler prunes expired owners from the map every 20 server
 * ticks.
 */
package com.dorrolia.scorchedarchitect.port;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.registries.Registries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/** Chunk tickets for restorations, tracked per owner with an expiry, and for arrivals. */
public final class PortTickets {
    public static final DeferredRegister<TicketType> TYPES =
            DeferredRegister.create(Registries.TICKET_TYPE, "scorchedarchitect");

    /**
     * The first TicketType argument is the timeout in ticks: 80 here, which matches the owner
     * expiry used in hold.
     */
    private static final DeferredHolder<TicketType, TicketType> RESTORATION =
            TYPES.register("restoration", () -> new TicketType(80L, 6));
    /**
     * A short 5-tick timeout, with the same flags value as restoration.
     */
    private static final DeferredHolder<TicketType, TicketType> ARRIVAL =
            TYPES.register("arrival", () -> new TicketType(5L, 6));

    /**
     * Maps each level to its chunks, keyed by the packed ChunkPos long, and each chunk to its
     * owners and their expiry game times. Weak keys let a discarded level drop out without any
     * cleanup here.
     */
    private static final Map<ServerLevel, Map<Long, Map<String, Long>>> OWNERS =
            new WeakHashMap<>();

    private PortTickets() {}

    public static void arrive(ServerLevel level, ChunkPos chunk, int radius) {
        level.getChunkSource().addTicketWithRadius(ARRIVAL.get(), chunk, radius);
    }

    public static void hold(ServerLevel level, ChunkPos chunk, String owner) {
        long now = level.getGameTime();
        // Example: a hold at game time 1000 sets an expiry of 1080. The entry is pruned once the
        // time is above 1080, since the test is strict. A repeated hold by the same owner simply
        // replaces the expiry.
        Map<String, Long> owners = OWNERS.computeIfAbsent(level, ignored -> new HashMap<>())
                .computeIfAbsent(chunk.pack(), ignored -> new HashMap<>());
        owners.values().removeIf(expires -> expires < now);
        owners.put(owner, now + 80L);
        level.getChunkSource().addTicketWithRadius(RESTORATION.get(), chunk, 0);
    }

    public static void release(ServerLevel level, ChunkPos chunk, String owner) {
        Map<Long, Map<String, Long>> byChunk = OWNERS.get(level);
        // Releasing on a level or chunk that was never held does nothing and removes no ticket.
        if (byChunk == null) return;
        Map<String, Long> owners = byChunk.get(chunk.pack());
        if (owners == null) return;
        long now = level.getGameTime();
        owners.remove(owner);
        owners.values().removeIf(expires -> expires < now);
        // The ticket is removed only after the last owner is released or has expired. An earlier
        // owner still inside its 80 ticks keeps the chunk held.
        if (owners.isEmpty()) {
            byChunk.remove(chunk.pack());
            level.getChunkSource().removeTicketWithRadius(RESTORATION.get(), chunk, 0);
        }
        // Drops the level's entry once it has no chunks left, so the outer map does not accumulate
        // empty maps.
        if (byChunk.isEmpty()) OWNERS.remove(level);
    }

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        // The server tick count is used to run the cleanup once every 20 ticks, whatever each
        // level's own game time is.
        if (server == null || server.getTickCount() % 20 != 0) return;
        // Explicit iterators make it possible to remove entries while walking the nested maps.
        Iterator<Map.Entry<ServerLevel, Map<Long, Map<String, Long>>>> worlds =
                OWNERS.entrySet().iterator();
        while (worlds.hasNext()) {
            var world = worlds.next();
            long now = world.getKey().getGameTime();
            Iterator<Map.Entry<Long, Map<String, Long>>> chunks =
                    world.getValue().entrySet().iterator();
            while (chunks.hasNext()) {
                var chunk = chunks.next();
                chunk.getValue().values().removeIf(expires -> expires < now);
                // Only the bookkeeping map is pruned here; no ticket call is made.
                if (chunk.getValue().isEmpty()) chunks.remove();
            }
            if (world.getValue().isEmpty()) worlds.remove();
        }
    }
}
