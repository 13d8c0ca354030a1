/*
 * Combat rules: experience per level, volley attacks, stage titles and aim leading. leadTicks
 * chooses how far ahead to aim, and lead() moves a point that many ticks along its capped
 * velocity.
 */
package com.dorrolia.scorchedarchitect.core;

public final class AshfallRules {
    public static final int XP_LEVELS = 256;
    private AshfallRules() {}

    /** Cumulative experience needed to reach the given level. */
    public static int experienceToLevel(int level) {
        if (level < 0 || level > 10_000) throw new IllegalArgumentException("level");
        long total = 0;
        // Per-level cost is 2n + 7 below 15, 5n - 38 from 15 and 9n - 158 from 30, summed in long;
        // level 2 needs 7 + 9 = 16.
        for (int n = 0; n < level; n++)
            total += n >= 30 ? 9L * n - 158 : n >= 15 ? 5L * n - 38 : 2L * n + 7;
        return Math.toIntExact(total);
    }

    /**
     * For 256 levels the sum is 255532.
     */
    public static final int VICTORY_XP = experienceToLevel(XP_LEVELS);

    public static boolean volley(Attack attack) {
        return attack == Attack.CINDER_SPIRAL || attack == Attack.ASHEN_VOLLEY
                || attack == Attack.HELLFIRE_SALVO;
    }

    public static String stageTitle(int stage) {
        return switch (stage) {
            case 0 -> "Awakened";
            case 1 -> "Wounded";
            case 2 -> "Unbound";
            case 3 -> "Fury";
            case 4 -> "Desperation";
            default -> "The Scorched Architect";
        };
    }

    public static double leadTicks(double distance, double projectileSpeed, int stage) {
        if (!Double.isFinite(distance) || !Double.isFinite(projectileSpeed)
                || projectileSpeed <= 0) return 0;
        // Flight time is scaled by 0.64 and capped at 5 ticks, 7 in stage 4: distance 20 at speed
        // 2 gives 6.4, so 5 outside stage 4.
        return Math.min(stage == 4 ? 7 : 5, Math.max(0, distance / projectileSpeed * .64));
    }

    public static CinematicMath.Point lead(CinematicMath.Point at,
                                           CinematicMath.Point velocity, double ticks) {
        if (!Double.isFinite(velocity.x() + velocity.y() + velocity.z() + ticks)) return at;
        double maxSpeed = 1.6;
        double n = Math.sqrt(velocity.x() * velocity.x() + velocity.y() * velocity.y()
                + velocity.z() * velocity.z());
        // Speeds above 1.6 shrink to 1.6 with direction kept; a non-finite component or tick count
        // returns the point unchanged.
        double scale = n > maxSpeed ? maxSpeed / n : 1;
        return new CinematicMath.Point(at.x() + velocity.x() * scale * ticks,
                at.y() + velocity.y() * scale * ticks,
                at.z() + velocity.z() * scale * ticks);
    }
}
