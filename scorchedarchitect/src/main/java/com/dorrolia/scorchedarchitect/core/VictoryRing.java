package com.dorrolia.scorchedarchitect.core;

/** A ring of sixteen lights above the arena, lit by victory count. */
public final class VictoryRing {
    public static final int MAX = 16;
    private VictoryRing() {}
    /**
     * Clamped to 0..16.
     */
    public static int lit(int victories) { return Math.min(MAX, Math.max(0, victories)); }
    public static CinematicMath.Point point(int index) {
        // Any index wraps, so -1 maps to 15 and 16 maps to 0.
        double a = Math.PI * 2 * Math.floorMod(index, MAX) / MAX;
        return new CinematicMath.Point(Math.cos(a) * 58, 230.0, Math.sin(a) * 58);
    }
    /**
     * This is true only on the count that first reaches 16, so a repeat win at 16 unlocks nothing.
     */
    public static boolean unlocks(int before, int after) { return before < MAX && after >= MAX; }
}
