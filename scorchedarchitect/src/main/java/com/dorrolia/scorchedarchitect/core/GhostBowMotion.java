package com.dorrolia.scorchedarchitect.core;

/** Draw geometry for a ghost bow. */
public final class GhostBowMotion {
    /** Yaw that points the -Z forward axis along the given direction. */
    public static double yaw(double trainedX, double trainedZ) {
        // Example: (0, -1) gives 0 and (-1, 0) gives pi/2.
        return Math.atan2(-trainedX, -trainedZ);
    }

    public static double pitch(double trainedX, double trainedY, double trainedZ) {
        return Math.atan2(trainedY, Math.hypot(trainedX, trainedZ));
    }

    /**
     * Draw progress rising linearly to 40 until the release point eight ticks
     * before the end of life, then falling back to 0 over 2.5 ticks.
     */
    public static double drawAge(double age, int life) {
        // At least 1 so lives of 8 ticks or less never divide by zero or a negative. Example: life
        // 28 draws over 20 ticks; age 21 gives 24, age 22.5 gives 0.
        double drawTicks = Math.max(1, life - 8);
        return age < drawTicks
                ? 40.0 * Math.max(0.0, age / drawTicks)
                : 40.0 * Math.max(0.0, 1.0 - (age - drawTicks) / 2.5);
    }

    public static boolean nocked(double age, int life) {
        // Same release point as drawAge().
        return age < Math.max(1, life - 8);
    }

    /** Fades in linearly over 2 ticks and out over the last 6, clamped to 0..1. */
    public static double opacity(double age, int life) {
        return Math.max(0.0, Math.min(1.0, Math.min(age / 2.0, (life - age) / 6.0)));
    }

    private GhostBowMotion() {}
}
