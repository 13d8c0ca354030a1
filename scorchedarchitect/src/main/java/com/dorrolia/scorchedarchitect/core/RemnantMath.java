/*
 * Maps an age in ticks to a withering progress clamped to 0..1, a frame index among 32, a removal
 * check and a sand drift distance. All methods are stateless and share the tick constants.
 */
package com.dorrolia.scorchedarchitect.core;

/** Pure dimensions behind the procedurally-modeled sand fall. */
public final class RemnantMath {
    private RemnantMath() {}

    public static final int WITHER_TICKS = 240;
    public static final int GRACE_TICKS = 100;
    public static final int FRAMES = 32;

    public static double progress(int alive) {
        return Math.max(0.0, Math.min(1.0, (double) alive / WITHER_TICKS));
    }

    public static int frame(int alive) {
        // Example: alive 120 gives progress 0.5, and 0.5 * 31 = 15.5 floors to frame 15.
        return Math.min(FRAMES - 1, (int) Math.floor(progress(alive) * (FRAMES - 1)));
    }

    public static boolean mayRemove(boolean emptyAtTarget, int alive) {
        return emptyAtTarget && alive >= WITHER_TICKS;
    }

    /** Constant descent plus accelerating displacement. */
    public static double sandDrift(double elapsed) {
        return 1.5 * elapsed + 2.2 * elapsed * elapsed;
    }
}
