package com.dorrolia.scorchedarchitect.combat;

import com.dorrolia.scorchedarchitect.config.ArchitectConfig;
import com.dorrolia.scorchedarchitect.entity.ScorchedArchitectEntity;
import com.dorrolia.scorchedarchitect.port.TickPhase;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingHealEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Encounter-scoped health-ceiling wounds that healing cannot recover above.
 * While a wound is valid, incoming healing is cut to the ceiling and health
 * is clamped back to it at the end of every server tick.
 */
public final class SoulFractureService {
    private record Wound(ScorchedArchitectEntity owner, LivingEntity actor,
                         float ceiling, long expires) {}

    private static final Map<UUID, Wound> WOUNDS = new HashMap<>();
    private static final Map<UUID, DamageSource> FORCED_DEATH = new HashMap<>();

    private SoulFractureService() {}

    /**
     * Lowers the actor's health ceiling for 120 ticks. A renewed wound from
     * the same boss restarts the clock but can only lower the current
     * ceiling, never restore it.
     */
    public static void wound(ScorchedArchitectEntity boss, LivingEntity actor,
            float ceiling) {
        // When the arena healing limit is on, players get no wound here.
        if (actor instanceof ServerPlayer
                && ArchitectConfig.LIMIT_ARENA_HEALING.get()) return;
        // Vanilla-profile bosses install no wounds.
        if (boss.vanillaProfile()
                || !ArchitectConfig.SOUL_FRACTURE.get()
                || !actor.isAlive() || !Float.isFinite(ceiling)) return;
        // Only a renewed wound from the same boss keeps the lower of the two ceilings; a wound
        // from another boss replaces the old ceiling outright.
        Wound old = WOUNDS.get(actor.getUUID());
        float base = old != null && old.owner == boss
                ? Math.min(ceiling, old.ceiling) : ceiling;
        // The ceiling is clamped to [0, max health]. With max health 20, a ceiling of 30 becomes
        // 20 and -3 becomes 0.
        float floor = Math.max(0f, Math.min(actor.getMaxHealth(), base));
        WOUNDS.put(actor.getUUID(), new Wound(boss, actor, floor,
                actor.level().getGameTime() + 120));
    }

    /**
     * The arena death path. When forced encounter death is enabled, health
     * is set to zero and death is applied immediately; while it runs,
     * {@link #ownsDeath} recognises the source so it can bypass other checks.
     */
    public static void death(ScorchedArchitectEntity boss, LivingEntity actor,
            DamageSource source) {
        if (!ArchitectConfig.FORCE_ENCOUNTER_DEATH.get()) {
            actor.die(source);
            return;
        }
        // The entry lives only for the die call. The finally block removes it even if die throws.
        FORCED_DEATH.put(actor.getUUID(), source);
        try {
            actor.setHealth(0f);
            actor.die(source);
        } finally {
            FORCED_DEATH.remove(actor.getUUID());
        }
    }

    public static boolean ownsDeath(LivingEntity actor, DamageSource source) {
        // This compares by identity, so only the exact DamageSource object passed to death
        // matches, not an equal one.
        return FORCED_DEATH.get(actor.getUUID()) == source;
    }

    /**
     * Players never hold a valid wound while the arena healing limit is on, so tick drops theirs.
     * Otherwise the wound needs a live actor and boss in one level during a combat phase, before
     * expiry, and inside the arena band.
     */
    private static boolean valid(Wound w) {
        return w.actor instanceof ServerPlayer
                && ArchitectConfig.LIMIT_ARENA_HEALING.get()
                ? false
                : w.actor.isAlive() && !w.actor.isRemoved() && !w.owner.isRemoved() &&
                w.actor.level() == w.owner.level() &&
                w.owner.encounter().phase().combat() &&
                w.actor.level().getGameTime() < w.expires &&
                w.actor.position().subtract(w.owner.position())
                        .horizontalDistanceSqr()
                        <= Math.pow(w.owner.arenaRadius() + 24.0, 2) &&
                w.actor.getY() >= w.owner.arenaAnchor().y - 4.0 &&
                w.actor.getY() <= w.owner.arenaAnchor().y + 64.0;
    }

    @SubscribeEvent
    public static void heal(LivingHealEvent e) {
        Wound w = WOUNDS.get(e.getEntity().getUUID());
        if (w == null || !valid(w)) return;
        // Healing is cut to the room left below the ceiling. With ceiling 12 and health 9, a heal
        // of 5 becomes 3. At or above the ceiling it becomes 0.
        e.setAmount(Math.max(0f,
                Math.min(e.getAmount(), w.ceiling - e.getEntity().getHealth())));
    }

    /**
     * Both phases are subscribed, and tick itself ignores the start phase.
     */
    @SubscribeEvent public static void tickPre(ServerTickEvent.Pre e) {
        tick(e);
    }
    @SubscribeEvent public static void tickPost(ServerTickEvent.Post e) {
        tick(e);
    }

    /** Clamps only at the end of the server tick; stale wounds are dropped. */
    public static void tick(ServerTickEvent e) {
        TickPhase phase = e instanceof ServerTickEvent.Pre
                ? TickPhase.START : TickPhase.END;
        if (phase != TickPhase.END) return;
        // The loop walks a snapshot so removing stale wounds does not disturb the iteration.
        for (var entry : List.copyOf(WOUNDS.entrySet())) {
            Wound w = entry.getValue();
            if (!valid(w)) {
                WOUNDS.remove(entry.getKey());
                continue;
            }
            // The clamp only ever lowers health.
            if (w.actor.getHealth() > w.ceiling)
                w.actor.setHealth(w.ceiling);
        }
    }

    public static void releaseOwner(ScorchedArchitectEntity boss) {
        WOUNDS.values().removeIf(w -> w.owner == boss);
    }

    public static void release(LivingEntity actor) {
        WOUNDS.remove(actor.getUUID());
    }

    @SubscribeEvent public static void stop(ServerStoppingEvent e) {
        // The static maps outlive a server, so they are emptied on stop.
        WOUNDS.clear(); FORCED_DEATH.clear();
    }
}
