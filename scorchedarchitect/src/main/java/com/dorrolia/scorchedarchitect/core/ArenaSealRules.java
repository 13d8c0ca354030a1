package com.dorrolia.scorchedarchitect.core;

/** Pure arena seal and attempt-scaling rules. */
public final class ArenaSealRules {
    /** Warning ticks before the seal takes hold. */
    public static final int WARNING_TICKS = 24;
    /** Ticks before the seal may act again. */
    public static final int COOLDOWN_TICKS = 100;

    private ArenaSealRules() {}

    public static boolean active(Phase phase, boolean removed) {
        return !removed && phase != Phase.DORMANT && phase != Phase.COMPLETE;
    }

    public static boolean contains(double px, double py, double pz,
                                   double cx, double cy, double cz, double radius) {
        double dx = px - cx, dz = pz - cz;
        // Any NaN or infinite input makes the point count as outside. The margin is 18 blocks
        // horizontally past the radius, 18 below the centre and 128 above it.
        return Double.isFinite(dx + dz + py + cy + radius)
                && dx * dx + dz * dz <= (radius + 18.0) * (radius + 18.0)
                && py >= cy - 18.0 && py <= cy + 128.0;
    }

    /** Starts at 12% and adds 10% for each further attempt, capped at 42%. */
    public static double fraction(int attempts) {
        // Attempts of 0 or 1 give 12%, 2 give 22%, and 4 or more give the 42% cap.
        return Math.min(0.42, 0.12 + Math.max(0, attempts - 1) * 0.10);
    }
}
