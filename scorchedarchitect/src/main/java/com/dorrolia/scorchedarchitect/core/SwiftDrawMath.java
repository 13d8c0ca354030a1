package com.dorrolia.scorchedarchitect.core;

/**
 * Pure Swift Draw timing mathematics.
 */
public final class SwiftDrawMath {

    private SwiftDrawMath() {}

    public static int level(int level) {
        return Math.max(0, Math.min(5, level));
    }

    /** Draw speed multiplier: 0.5 more for each level. */
    public static double multiplier(int level) {
        return 1.0D + level(level) * 0.5D;
    }

    /** Extra whole ticks to add at this tick, so that level / 2 per tick accumulates without drift. */
    public static int extraTicks(int level, int tick) {
        int n = level(level);
        // Level 3 adds 1 at tick 1 and 2 at tick 2, totaling 3 = 2 × 1.5. Floor division carries
        // the remainder.
        return (tick * n) / 2 - ((tick - 1) * n) / 2;
    }

    /** Reverse of the pull rate, rounded up so the bow is always fully drawn. */
    public static int fullDrawTicks(int original, int level) {
        // Original 20 at level 1 gives ceil(13.33) = 14. At level 3 it gives 8.
        return (int) Math.ceil(original / multiplier(level));
    }
}
