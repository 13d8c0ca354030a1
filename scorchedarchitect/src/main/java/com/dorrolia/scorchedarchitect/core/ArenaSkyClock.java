/*
 * Maps an encounter state to a fixed sky time, NOON or MIDNIGHT, and supplies eased clearing,
 * cloud fade and daylight curves.
 */
package com.dorrolia.scorchedarchitect.core;

public final class ArenaSkyClock {
    public static final long MIDNIGHT = 18_000, DAWN = 1_000, NOON = 6_000, DAY = 24_000;
    public static final int CLEARING_TICKS = 400;

    private ArenaSkyClock() {}

    public static long time(int state, long gameTime, long dawnAt) {
        // State 2, or state 1 with a non-negative dawnAt, gives NOON; anything else gives MIDNIGHT
        // regardless of tick.
        if (state == 2 || state == 1 && dawnAt >= 0) return NOON;
        return MIDNIGHT;
    }

    public static double precise(int state, double gameTime, long dawnAt) {
        return time(state, (long) gameTime, dawnAt);
    }

    public static long clientTime(int state, long serverTick, long dawnAt, long elapsed) {
        return time(state, serverTick + Math.max(0, elapsed), dawnAt);
    }

    public static double clearing(double elapsed) {
        return MotionCurves.ease(elapsed / CLEARING_TICKS);
    }

    public static double cloudOpacity(double peace, double u, double v) {
        // edge varies from 0 to 0.14 across u and v, so clouds at different points fade at
        // slightly different peace values.
        double edge = .14 * (Math.sin(u * Math.PI * 6 + Math.cos(v * Math.PI * 3)) * .5 + .5);
        return 1 - MotionCurves.ease((peace - edge) / (1 - edge));
    }

    public static long clientTime(int state, long sampledTime, long elapsed) {
        return state == 2 ? NOON : MIDNIGHT;
    }

    public static double daylight(long time) {
        // floorMod keeps negative times in range; daylight peaks at 1 at tick 6000 and is 0
        // through the second half of the day.
        long day = Math.floorMod(time, DAY);
        return Math.max(0, Math.sin(day * Math.PI * 2 / DAY));
    }
}
