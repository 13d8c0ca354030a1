/*
 * Picks a boss attack from counts of nearby actors, falling back to the authored attack when no
 * actors are seen, when offensiveCount is a multiple of 3, or when the pick would repeat the last
 * attack.
 */
package com.dorrolia.scorchedarchitect.core;

/** Deterministic light pressure: special choices are bounded by authored fallbacks. */
public final class AdaptivePressure {
    private AdaptivePressure() {}
    public record Observation(int actors, int airborne, int ranged, int clustered, int stationary) {}

    public static Attack choose(Observation o, Attack fallback, Attack last, int offensiveCount, Phase phase) {
        if (o.actors() == 0 || offensiveCount % 3 == 0) return fallback;
        Attack preferred = fallback;
        if (o.airborne() > 0 && offensiveCount % 2 == 0) preferred = Attack.PILLAR_HURL;
        else if (o.clustered() >= 2) preferred = Attack.TERRAIN_RUPTURE;
        else if (o.stationary() > 0) preferred = Attack.STARFALL;
        else if (o.ranged() * 2 >= Math.max(1, o.actors())) preferred = Attack.ASHEN_VOLLEY;
        // Example: offensiveCount 4 with one airborne actor prefers PILLAR_HURL, but returns
        // fallback if PILLAR_HURL was last.
        if (preferred == last) return fallback;
        return preferred;
    }
}
