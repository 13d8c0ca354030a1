package com.dorrolia.scorchedarchitect.core;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/** Short-lived cross-tick evidence for projected overhead volleys. */
public final class AugmentVolleyWindow {
    private record Hit(float health, long tick, int remaining) {}
    private final Map<UUID, Hit> hits = new HashMap<>();

    /**
     * Needs a record no older than 8 ticks (a negative age is rejected), the same pre-hit health
     * within 1e-4, and a consistent impact count.
     */
    public boolean continues(UUID target, float healthBeforeHit, long tick, int projectedImpacts) {
        Hit hit = hits.get(target);
        if (hit == null) return false;
        long age = tick - hit.tick;
        return age >= 0 && age <= 8
                && projectedImpacts > 0
                && Math.abs(hit.health - healthBeforeHit) < .0001f
                // Remaining impacts should have dropped by about one per elapsed tick.
                && Math.abs(hit.remaining - age - projectedImpacts) <= 1;
    }

    /**
     * Once 64 targets are held, entries older than 8 ticks are dropped to make room for new
     * targets.
     */
    public void record(UUID target, float healthBeforeHit, long tick, int remainingImpacts) {
        // New targets are tracked only while fewer than 64 are held.
        if (hits.size() >= 64 && !hits.containsKey(target))
            hits.values().removeIf(h -> tick - h.tick > 8);
        if (hits.size() < 64 || hits.containsKey(target))
            hits.put(target, new Hit(healthBeforeHit, tick, remainingImpacts));
    }
}
