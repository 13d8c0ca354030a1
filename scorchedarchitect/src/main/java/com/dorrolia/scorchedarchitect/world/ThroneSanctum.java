/*
 * Per-arena saved data holds the UUID of the tracked Architect and the chunk where it was last
 * recorded, and ensure uses it to find, adopt or spawn the boss. ensure loads the throne chunks
 * and the remembered chunk. If the remembered entity is absent, it sets waitingLevel so the tick
 * calls ensure again every five ticks. After 100 counted ticks it searches the arena box and
 * adopts the first Architect found, or spawns a dormant one once the build ledger is ready.
 * Players entering or logging into the arena trigger ensure, and server stop clears the waiting
 * state.
 */
package com.dorrolia.scorchedarchitect.world;

import com.dorrolia.scorchedarchitect.ModContent;
import com.dorrolia.scorchedarchitect.entity.ScorchedArchitectEntity;
import com.dorrolia.scorchedarchitect.port.PortTickets;
import com.dorrolia.scorchedarchitect.port.TickPhase;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/** Remembers the Architect across server sessions and spawns it at the throne when none is found. */
public final class ThroneSanctum {
    private ThroneSanctum() {}

    private static final class State extends PortSavedData {
        /**
         * UUID of the tracked Architect, or null when none is tracked.
         */
        UUID owner;
        /**
         * x and z are chunk coordinates, not block coordinates.
         */
        int x;
        int z;

        static State get(ServerLevel level) {
            return level.getDataStorage().computeIfAbsent(PortSavedData.type("scorchedarchitect_throne", State::new, State::load));
        }

        static State load(CompoundTag tag) {
            State out = new State();
            if (tag.read("Owner", UUIDUtil.CODEC).isPresent()) out.owner = tag.read("Owner", UUIDUtil.CODEC).orElseThrow();
            // Stored chunk coordinates are clamped to ±1,875,000 when loaded.
            out.x = Math.max(-1_875_000, Math.min(1_875_000, tag.getIntOr("X", 0)));
            out.z = Math.max(-1_875_000, Math.min(1_875_000, tag.getIntOr("Z", 0)));
            return out;
        }

        @Override public CompoundTag save(CompoundTag tag) {
            if (owner != null) tag.store("Owner", UUIDUtil.CODEC, owner);
            tag.putInt("X", x);
            tag.putInt("Z", z);
            return tag;
        }
    }

    public static void remember(ScorchedArchitectEntity boss) {
        if (!(boss.level() instanceof ServerLevel level) || !level.dimension().equals(WorldContent.ARENA)) return;
        // Block positions become chunk positions through a right shift by 4. For example, block x
        // -17 gives chunk -2.
        State state = State.get(level); int x = boss.blockPosition().getX() >> 4, z = boss.blockPosition().getZ() >> 4;
        // Only a change of owner or chunk marks the data dirty.
        if (!boss.getUUID().equals(state.owner) || state.x != x || state.z != z) { state.owner = boss.getUUID(); state.x = x; state.z = z; state.setDirty(); }
    }

    public static void forget(ScorchedArchitectEntity boss) {
        if (!(boss.level() instanceof ServerLevel level) || !level.dimension().equals(WorldContent.ARENA)) return;
        State state = State.get(level);
        // Clears the record only when this boss is the tracked owner, so another Architect's
        // record stays.
        if (boss.getUUID().equals(state.owner)) { state.owner = null; state.setDirty(); }
    }

    /**
     * ensure gives up when ArenaAftermath reports the arena liberated. ensureForSummon passes
     * explicit and carries on anyway.
     */
    public static ScorchedArchitectEntity ensure(ServerLevel level) { return ensure(level, false); }

    public static ScorchedArchitectEntity ensureForSummon(ServerLevel level) { return ensure(level, true); }

    private static ScorchedArchitectEntity ensure(ServerLevel level, boolean explicit) {
        if (!level.dimension().equals(WorldContent.ARENA)) return null;
        State state = State.get(level);
        if (ArenaAftermath.liberated(level) && !explicit) return null;
        // Load the chunks around the throne before looking for the Architect.
        for (int x = -2; x <= 1; x++) for (int z = -1; z <= 3; z++) level.getChunk(x, z);
        // When no owner is recorded, the waiting step is skipped and the search runs at once.
        if (state.owner != null) {
            level.getChunk(state.x, state.z);
            PortTickets.arrive(level, new ChunkPos(state.x, state.z), 3);
            var existing = level.getEntity(state.owner);
            if (existing instanceof ScorchedArchitectEntity boss && !boss.isRemoved()) {
                waitingLevel = null; remember(boss); return boss;
            }
            // Wait up to 100 ticks for the remembered Architect to load before searching or spawning.
            if (waitingLevel != level || waitingTicks < 100) {
                // The first miss on a level starts the count at 0. tick then raises the count and
                // calls ensure at each multiple of 5, so the search runs on the twentieth retry,
                // at 100.
                if (waitingLevel != level) { waitingLevel = level; waitingTicks = 0; }
                return null;
            }
        }
        // Searches x and z from -96 to 96 and y from 0 to 384, then adopts the first non-removed
        // Architect and records it as owner.
        var loaded = level.getEntitiesOfClass(ScorchedArchitectEntity.class, new AABB(-96, 0, -96, 96, 384, 96), entity -> !entity.isRemoved());
        if (!loaded.isEmpty()) { remember(loaded.get(0)); waitingLevel = null; return loaded.get(0); }
        // Until ArenaBuildLedger is ready, waitingLevel stays set without resetting waitingTicks,
        // so tick keeps calling ensure every 5 ticks.
        if (!ArenaBuildLedger.ready(level)) { waitingLevel = level; return null; }
        ScorchedArchitectEntity boss = ModContent.ARCHITECT.get().create(level, EntitySpawnReason.TRIGGERED);
        if (boss == null) return null;
        // Places a dormant Architect at block 0, 177, 28 with yaw 180 and pitch 0. A failed add
        // returns null and records nothing.
        boss.snapTo(0, 177, 28, 180, 0); boss.prepareDormant(); if (!level.addFreshEntity(boss)) return null;
        remember(boss); waitingLevel = null; return boss;
    }

    /**
     * Shared retry state: the level waiting for ensure and the ticks counted since waiting began
     * there. A null waitingLevel stops the retries.
     */
    private static ServerLevel waitingLevel; private static int waitingTicks;
    @SubscribeEvent public static void tickPre(ServerTickEvent.Pre event) { tick(event); }
    @SubscribeEvent public static void tickPost(ServerTickEvent.Post event) { tick(event); }
    public static void tick(ServerTickEvent event) {
        // Only Post events run, and only while a level is waiting.
        if ((event instanceof ServerTickEvent.Pre ? TickPhase.START : TickPhase.END) != TickPhase.END || waitingLevel == null) return;
        if (++waitingTicks % 5 == 0) ensure(waitingLevel);
    }

    @SubscribeEvent public static void entered(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player && player.level().dimension().equals(WorldContent.ARENA)) ensure(player.level());
    }

    @SubscribeEvent public static void loggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player && player.level().dimension().equals(WorldContent.ARENA)) {
            // Also refreshes the braziers of the arena the player logged into.
            ensure(player.level()); VictoryLedger.refreshBraziers(player.level());
        }
    }

    /**
     * Clearing the static state stops a stopped server's level from being retried by a later
     * server.
     */
    @SubscribeEvent public static void stopping(ServerStoppingEvent event) { waitingLevel = null; waitingTicks = 0; }
}
