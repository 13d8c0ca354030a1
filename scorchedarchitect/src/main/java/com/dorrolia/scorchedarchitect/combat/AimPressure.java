/*
 * Remembers each tracked entity's last position and a smoothed per-tick velocity, so ranged
 * attacks can aim where a target will be. observe() must run each tick with every actor that
 * should stay tracked, because anyone missing from a call is forgotten. aim() combines the stored
 * velocity with an intercept time to lead the target, and futureFeet() projects the ground
 * position. clear() wipes all samples.
 */
package com.dorrolia.scorchedarchitect.combat;

import com.dorrolia.scorchedarchitect.core.AshfallRules;
import com.dorrolia.scorchedarchitect.core.AttackTracking;
import com.dorrolia.scorchedarchitect.core.CinematicMath;
import com.dorrolia.scorchedarchitect.core.CinematicMath.Point;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/** Short-lived, bounded velocity memory used by ranged actions to lead moving players. */
public final class AimPressure {
    private record Motion(Vec3 at, Vec3 velocity, long tick) {}
    private final Map<UUID, Motion> samples = new HashMap<>();

    public void observe(List<LivingEntity> actors, long now) {
        var seen = new HashSet<UUID>();
        for (var a : actors) {
            seen.add(a.getUUID());
            Motion old = samples.get(a.getUUID());
            // A second call in the same tick is skipped, so it does not blend a zero velocity into
            // the sample.
            if (old != null && old.tick == now) continue;
            // Velocity is displacement divided by elapsed ticks, so 0.6 blocks over 2 ticks gives
            // 0.3 per tick. It is zero on first sight, when the tick goes backwards, or after a
            // gap of 10 or more ticks.
            Vec3 v = old == null || now <= old.tick || now - old.tick >= 10 ? Vec3.ZERO
                    : a.position().subtract(old.at).scale(1.0 / (now - old.tick));
            // Anything faster than 4 blocks per tick is treated as a jump in position, not motion.
            if (v.lengthSqr() > 16.0) v = Vec3.ZERO;
            // The new reading gets 45 percent weight: old 0.2 and new 0.4 smooth to 0.29.
            if (old != null) v = old.velocity.lerp(v, 0.45);
            samples.put(a.getUUID(), new Motion(a.position(), v, now));
        }
        samples.keySet().retainAll(seen);
    }

    public Vec3 aim(LivingEntity actor, Vec3 from, double speed, int stage) { return aim(actor, from, speed, stage, 0); }
    /**
     * Aims at 55 percent of body height. The flight time from AttackTracking.intercept gets an
     * extra delay clamped to 0..8 ticks, and the target is then led by that many ticks.
     */
    public Vec3 aim(LivingEntity actor, Vec3 from, double speed, int stage, int delay) {
        var at = actor.position().add(0, actor.getBbHeight() * .55, 0);
        var s = samples.get(actor.getUUID());
        var v = s == null ? Vec3.ZERO : s.velocity;
        double ticks = AttackTracking.intercept(new Point(from.x, from.y, from.z), new Point(at.x, at.y, at.z),
                new Point(v.x, v.y, v.z), speed, stage) + Math.max(0, Math.min(8, delay));
        Point q = AshfallRules.lead(new Point(at.x, at.y, at.z), new Point(v.x, v.y, v.z), ticks);
        return new Vec3(q.x(), q.y(), q.z());
    }

    /** Predicts the horizontal foot position from recorded velocity, looking at most 20 ticks ahead. */
    public Vec3 futureFeet(LivingEntity actor, double ticks) {
        var s = samples.get(actor.getUUID());
        var v = s == null ? Vec3.ZERO : s.velocity;
        // Vertical velocity is dropped, so only the horizontal position moves.
        Point q = AshfallRules.lead(new Point(actor.getX(), actor.getY(), actor.getZ()),
                new Point(v.x, 0, v.z), Math.max(0, Math.min(20, ticks)));
        return new Vec3(q.x(), q.y(), q.z());
    }

    public void clear() { samples.clear(); }
}
