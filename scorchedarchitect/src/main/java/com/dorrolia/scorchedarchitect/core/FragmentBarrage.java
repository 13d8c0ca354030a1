package com.dorrolia.scorchedarchitect.core;

/** Eyestone siege timing for the twelve orbiting fragments. */
public final class FragmentBarrage {
    public static final int EMITTERS = 48;
    public static final int CYCLE = 192;
    public static final int FIRING_END = 144;
    public static final int INTERVAL = 24;
    public static final int MAX_HOSTILE = 40;

    private FragmentBarrage() {}

    /** Returns whether an orbit emitter is eligible to fire on a gameplay tick. */
    public static boolean fires(int emitter, long tick) {
        int cycle = CYCLE;
        int t = Math.floorMod(tick, cycle);
        if (emitter < 0 || emitter >= EMITTERS || t >= FIRING_END || t % INTERVAL != 0) return false;
        // Twelve choruses of four emitters. A cycle fires six slots, and the +6 offset lets two
        // cycles cover all twelve.
        int chorus = Math.floorMod(t / INTERVAL + (int) Math.floorDiv(tick, cycle) * 6, 12);
        return emitter / 4 == chorus;
    }

    /** Rotates the chorus across the available targets each cycle. */
    public static int target(int emitter, long tick, int candidates) {
        // Shifts one target per cycle. Fewer than one candidate acts as one, so the result is 0.
        return Math.floorMod(emitter / 4 + (int) (tick / CYCLE), Math.max(1, candidates));
    }

    /** The barrage fires straight, without angular spread. */
    public static double spread(int emitter, long tick) { return 0.0; }
}
