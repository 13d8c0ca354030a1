/*
 * Keeps objective points clear of the boss and inside the arena: clear tests a point against a
 * square around the boss, safe keeps the desired point or finds the nearest clear one, and
 * titheTicks sets the tithe length that NetheriteBalance.timing uses.
 */
package com.dorrolia.scorchedarchitect.core;

public final class ObjectivePlacement {
    private ObjectivePlacement() {
    }

    public static boolean clear(double x, double z, double bossX, double bossZ, double margin) {
        // The square's half-width is half the core's width plus the margin; a point is clear once
        // either axis distance reaches it.
        double half = PartShape.width(Part.CORE) * 0.5 + margin;
        return Math.abs(x - bossX) >= half || Math.abs(z - bossZ) >= half;
    }

    public static CinematicMath.Point safe(CinematicMath.Point desired, double arena, double bossX, double bossZ,
                                           double margin) {
        double limit = arena - margin - 1.0;
        if (clear(desired.x(), desired.z(), bossX, bossZ, margin)
            && Math.hypot(desired.x(), desired.z()) <= limit) {
            return desired;
        }
        double best = Double.POSITIVE_INFINITY;
        double outX = 0.0;
        double outZ = 0.0;
        // Rings run from radius 4 to limit in steps of 1, at 2° steps; the clear point nearest to
        // desired wins, else (0, y, 0) is returned.
        for (double radius = 4.0; radius <= limit; radius += 1.0) {
            for (int step = 0; step < 180; ++step) {
                double angle = Math.PI * step / 90.0;
                double x = Math.cos(angle) * radius;
                double z = Math.sin(angle) * radius;
                if (clear(x, z, bossX, bossZ, margin)) {
                    double score = Math.pow(x - desired.x(), 2.0) + Math.pow(z - desired.z(), 2.0);
                    if (score < best) {
                        best = score;
                        outX = x;
                        outZ = z;
                    }
                }
            }
        }
        return new CinematicMath.Point(outX, desired.y(), outZ);
    }

    /** Tithe duration shrinks with player count down to a floor. */
    public static int titheTicks(int players, boolean defended) {
        int baseline = defended ? 260 : 300;
        // Players clamp to 1–5, each past the first taking 20 ticks: 5 undefended gives 220,
        // raised to the 230 floor.
        int adjusted = baseline - 20 * (Math.max(1, Math.min(5, players)) - 1);
        return Math.max(defended ? 180 : 230, adjusted);
    }
}
