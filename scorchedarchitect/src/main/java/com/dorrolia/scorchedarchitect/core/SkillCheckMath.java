/*
 * Holds fixed radii, heights and timing constants for skill-check attacks, a cylinder test for the
 * rune safe zone, and the sets of attacks that count as grounded or exclusive.
 */
package com.dorrolia.scorchedarchitect.core;

/** Shared deterministic geometry for skill-check attacks. */
public final class SkillCheckMath {
    public static final double RUNE_RADIUS = 2.45;
    public static final double RUNE_HEIGHT = 12.0;
    public static final double EMBER_RADIUS = 6.5;
    public static final double STILL_TOLERANCE = 0.65;
    public static final int STILL_HOLD = 32;
    private SkillCheckMath() {}

    /**
     * Safe means inside a vertical cylinder around x=z=0 with radius squared 6.0025 and feet from
     * -0.25 to 12; x=2, z=1.5 gives 6.25 and fails.
     */
    public static boolean runeSafe(double x, double feet, double z) {
        return x * x + z * z <= RUNE_RADIUS * RUNE_RADIUS
                && feet >= -0.25 && feet <= RUNE_HEIGHT;
    }

    public static boolean grounded(Attack attack) {
        return switch (attack) {
            case FRACTURE_TRIAL, SEISMIC_RING, DYSON_SHELL, FURNACE_PURGE, EMBER_EDICT,
                    STILLNESS_EDICT, ECLIPSE_LOCK, RIFT_CROSS, RUNE_RECKONING -> true;
            default -> false;
        };
    }

    public static boolean exclusive(Attack attack) {
        return attack == Attack.CINDER_TITHE || attack == Attack.EMBER_EDICT
                || attack == Attack.STILLNESS_EDICT || attack == Attack.ECLIPSE_LOCK
                || attack == Attack.RUNE_RECKONING;
    }
}
