/*
 * Decides when a boss fight that has been abandoned or lost is reset, keeping per-boss state in
 * static identity maps keyed by the entity. The tick handler acts once per server tick. For each
 * tracked boss it drops finished, removed or dormant bosses, advances hand regeneration and
 * decides whether the fight is protected by present players, recall protection, a preview window
 * or live rehearsal actors. It counts unprotected ticks, keeps the arena chunk loaded when needed,
 * and calls resetAfterWipe after a counted kill or enough empty ticks. Server stop clears all of
 * this state.
 */
package com.dorrolia.scorchedarchitect.combat;

import com.dorrolia.scorchedarchitect.config.ArchitectConfig;
import com.dorrolia.scorchedarchitect.entity.ScorchedArchitectEntity;
import com.dorrolia.scorchedarchitect.port.PortTickets;
import com.dorrolia.scorchedarchitect.port.TickPhase;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public final class EncounterRecovery {
    /**
     * Tracked bosses mapped to their count of consecutive unprotected ticks; its key set is also
     * the list of bosses that tick visits.
     */
    private static final Map<ScorchedArchitectEntity, Integer> EMPTY = new IdentityHashMap<>();
    /**
     * Game time until which a previewed boss counts as protected.
     */
    private static final Map<ScorchedArchitectEntity, Long> PREVIEWS = new IdentityHashMap<>();
    /**
     * Players whose death by a boss has already been counted; each counts only once until the
     * server stops, and the weak map drops players once they are garbage-collected.
     */
    private static final Set<ServerPlayer> DEATHS = Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * Bosses due for a wipe reset because they killed a player; the flag is cleared again whenever
     * the fight becomes protected.
     */
    private static final Set<ScorchedArchitectEntity> KILL_WIPE = Collections.newSetFromMap(new IdentityHashMap<>());
    private EncounterRecovery() {}

    public static void track(ScorchedArchitectEntity b) {
        // Only phases with stage 0 or higher are tracked; putIfAbsent keeps an existing empty
        // count.
        if (b.encounter().phase().stage() >= 0) {
            EMPTY.putIfAbsent(b, 0);
        }
    }

    public static void forget(ScorchedArchitectEntity b) {
        EMPTY.remove(b);
        KILL_WIPE.remove(b);
        PREVIEWS.remove(b);
    }


    public static void preview(ScorchedArchitectEntity b) {
        track(b);
        // Protects the fight for 200 game ticks from now.
        PREVIEWS.put(b, b.level().getGameTime() + 200L);
    }

    /** Whether the player counts as present in the boss's arena, including while held by a cinematic. */
    public static boolean present(ScorchedArchitectEntity b, ServerPlayer p) {
        // For example, with an arena radius of 40 a player counts up to 52 blocks away
        // horizontally.
        var d = p.position().subtract(b.arenaAnchor());
        return p.level() == b.level()
                && EncounterDamage.valid(p)
                && !ArenaBindings.excluded(b, p)
                && d.horizontalDistance() <= b.arenaRadius() + 12
                && ((d.y >= -4 && d.y <= 64) || CinematicService.isHeld(p));
    }

    public static boolean hasPlayers(ScorchedArchitectEntity b) {
        return ((ServerLevel) b.level()).players().stream().anyMatch(p -> present(b, p));
    }

    public static void killed(ServerPlayer p, DamageSource source) {
        // Creative and spectator players, deaths not caused by a live boss in a tracked stage, and
        // players already counted are ignored.
        if (p.isCreative() || p.isSpectator() || !(source.getEntity() instanceof ScorchedArchitectEntity b)
                || b.isRemoved() || b.encounter().phase().stage() < 0 || !DEATHS.add(p)) {
            return;
        }
        // A player killed by the boss queues hand regeneration and marks the fight for a wipe reset.
        b.queueHandRegeneration();
        // Re-tracks the boss in case it had been forgotten, so the kill flag is acted on.
        track(b);
        KILL_WIPE.add(b);
    }

    public static String status(ScorchedArchitectEntity b) {
        return "Players present=" + hasPlayers(b)
                + ", recall protected=" + ArenaBindings.protectsRecall(b)
                + ", regenerating hand=" + b.regeneratingHand()
                + ", empty ticks=" + EMPTY.getOrDefault(b, 0);
    }

    @SubscribeEvent
    public static void tickPre(ServerTickEvent.Pre e) {
        tick(e);
    }

    @SubscribeEvent
    public static void tickPost(ServerTickEvent.Post e) {
        tick(e);
    }

    public static void tick(ServerTickEvent e) {
        // Both the Pre and Post events are routed here, but only Post proceeds, so the work runs
        // once per server tick.
        if ((e instanceof ServerTickEvent.Pre ? TickPhase.START : TickPhase.END)
                != TickPhase.END) {
            return;
        }
        // Iterates over a copy because forget removes entries during the loop.
        for (ScorchedArchitectEntity b : List.copyOf(EMPTY.keySet())) {
            if (b.isRemoved() || b.dormant() || b.encounter().phase().finale()) {
                forget(b);
                continue;
            }
            ServerLevel l = (ServerLevel) b.level();
            b.tickHandRegeneration();
            boolean protectedFight = hasPlayers(b) || ArenaBindings.protectsRecall(b) || l.getGameTime() < PREVIEWS.getOrDefault(b, 0L);
            // In a rehearsal, any living non-player combat actor keeps the fight protected.
            if (b.rehearsalProfile() && b.combat().actors().stream().anyMatch(a -> !(a instanceof ServerPlayer) && a.isAlive())) {
                protectedFight = true;
            }
            if (protectedFight) {
                // Protection zeroes the count and cancels a pending kill wipe, so players
                // returning after a death prevent the reset.
                EMPTY.put(b, 0);
                KILL_WIPE.remove(b);
            } else {
                EMPTY.put(b, EMPTY.getOrDefault(b, 0) + 1);
            }
            // Keep the arena loaded only while regeneration is pending or a wipe reset may be due.
            if (!b.regenerationPending() && (protectedFight || !ArchitectConfig.RESET_ON_WIPE.get())) {
                continue;
            }
            // Holds a radius-3 chunk ticket around the boss's chunk so that regeneration and reset
            // can run.
            PortTickets.arrive(l, ChunkPos.containing(b.blockPosition()), 3);
            // Resets when a kill is flagged or when the empty count reaches WIPE_TICKS. With a
            // limit of 600, the reset happens on the 600th consecutive unprotected tick, and never
            // while regeneration is still pending.
            if (!b.regenerationPending() && ArchitectConfig.RESET_ON_WIPE.get() && !protectedFight
                    && (KILL_WIPE.contains(b) || EMPTY.getOrDefault(b, 0) >= ArchitectConfig.WIPE_TICKS.get())) {
                b.resetAfterWipe();
            }
        }
    }

    @SubscribeEvent
    public static void stop(ServerStoppingEvent e) {
        EMPTY.clear();
        DEATHS.clear();
        KILL_WIPE.clear();
        PREVIEWS.clear();
    }
}
