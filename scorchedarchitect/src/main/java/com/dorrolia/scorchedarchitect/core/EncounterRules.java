/*
 * Holds the health and damage limits for an encounter and rejects non-finite or out-of-range
 * values at construction.
 */
package com.dorrolia.scorchedarchitect.core;

/** Validated health and damage settings for an encounter. */
public record EncounterRules(double maxHealth, double limbHealth, double damageCap, double limbTransfer,
    int firstPhaseLimbs, boolean requireAllLimbs) {
    public EncounterRules {
        // Limb health may not exceed max health, limbTransfer is a fraction from 0 to 1, and
        // firstPhaseLimbs runs from 1 to 4.
        if (!Double.isFinite(maxHealth) || maxHealth < 100 || maxHealth > 10_000_000_000D
            || !Double.isFinite(limbHealth) || limbHealth < 1 || limbHealth > maxHealth
            || !Double.isFinite(damageCap) || damageCap <= 0 || damageCap > 1_000_000_000D
            || !Double.isFinite(limbTransfer) || limbTransfer < 0 || limbTransfer > 1
            || firstPhaseLimbs < 1 || firstPhaseLimbs > 4)
            throw new IllegalArgumentException("Invalid encounter rules");
    }

    /** Low-health settings for testing. */
    public static EncounterRules testing() { return new EncounterRules(100, 10, 75_000, .35, 2, true); }

    /**
     * Returns the same low-health values as testing.
     */
    public static EncounterRules defaults() { return testing(); }
}
