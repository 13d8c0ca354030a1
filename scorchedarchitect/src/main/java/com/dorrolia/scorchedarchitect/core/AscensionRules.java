/*
 * Timing and geometry rules for the boss: when swords show, dash speed by phase tick, horizontal
 * distance to the dash strip, arena bounds and idle speed by stage.
 */
package com.dorrolia.scorchedarchitect.core;

public final class AscensionRules {
    public static final int DASH_WINDUP = 23, DASH_ACTIVE = 10, DASH_RECOVERY = 0;
    public static final int TRAIL_LIFETIME = 100;
    /** Half width of the dash hit strip, derived from the core part's width. */
    public static final double DASH_HIT_HALF_WIDTH = (PartShape.width(Part.CORE) * .5 + .55) * .88;

    public static double pulseRadius(double age) {
        // Grows by 2 per tick from 3 and restarts every 22 ticks: age 25 gives 3 + 3 * 2 = 9;
        // negative ages give 3.
        return 3 + Math.max(0, age) % 22 * 2;
    }
    private AscensionRules() {}

    public static boolean swords(Phase p) {
        return p == Phase.DORMANT || p == Phase.INTRO
                || p.stage() >= 0 && p.stage() < 2;
    }

    public static double dashSpeed(int phaseTick) {
        return phaseTick >= 0 && phaseTick < DASH_ACTIVE ? 3.5 : 0;
    }

    public static double segmentDistance(double px, double pz, double ax, double az,
                                         double bx, double bz) {
        double dx = bx - ax, dz = bz - az;
        double lengthSq = dx * dx + dz * dz;
        // t projects the point onto segment AB in the horizontal plane, clamped to [0, 1]; a
        // near-zero-length segment uses A.
        double t = lengthSq < 1.0e-9 ? 0 : Math.max(0, Math.min(1,
                ((px - ax) * dx + (pz - az) * dz) / lengthSq));
        return Math.hypot(px - ax - t * dx, pz - az - t * dz);
    }

    public static boolean outside(boolean sameDimension, double dx, double dy, double dz,
                                  double radius) {
        // Outside means another dimension, a horizontal distance beyond radius + 8, or dy above 64
        // or below -5.
        return !sameDimension || dx * dx + dz * dz > (radius + 8) * (radius + 8)
                || dy > 64 || dy < -5;
    }

    public static double ambientSpeed(Phase p) {
        return switch (p.stage()) {
            case 0 -> .24;
            case 1 -> .32;
            case 2 -> .43;
            case 3 -> .60;
            case 4 -> 1.25;
            default -> 0;
        };
    }
}
