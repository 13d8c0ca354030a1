package com.dorrolia.scorchedarchitect.core;

/** Shared orbital and flight choreography for the exploded boss shell. */
public final class FragmentMotion {
    public static final int PIECES = 12;

    private FragmentMotion() {}

    /** Orbit position of one fragment around the center. */
    public static CinematicMath.Point orbit(int hand, int rock, int stage, double tick,
                                            CinematicMath.Point center) {
        // Slot index 0 to 47. hand is expected to be 0 to 3.
        int i = Math.floorMod(rock, PIECES) * 4 + hand;
        // Slots are spaced evenly around the circle. Angular speed depends on i % 3.
        double a = i * Math.PI * 2.0 / 48.0 + tick * (0.0062 + 0.0007 * (i % 3));
        // Base radius runs from 39.5 to 46.3, with a wobble of 0.8.
        double radius = 39.5 + (i % 5) * 1.7 + Math.sin(tick * 0.009 + i) * 0.8;
        double y = RigScale.world(4.8 + (i % 7) * 2.8) + Math.sin(tick * 0.011 + i * 1.7) * 1.8;
        return center.add(Math.cos(a) * radius, y, Math.sin(a) * radius);
    }

    /** A short burst from its structural origin, followed by orbit at its fixed index. */
    public static CinematicMath.Point position(int hand, int rock, int stage, double tick,
                                               CinematicMath.Point center,
                                               CinematicMath.Point origin, long brokenAt) {
        CinematicMath.Point orbit = orbit(hand, rock, stage, tick, center);
        // Over 44 ticks the piece bursts out and back (peak 2.8 at the midpoint) while blending
        // into its orbit.
        double t = CinematicMath.smooth((tick - brokenAt) / 44.0);
        double a = rock * Math.PI * 2.0 / PIECES;
        double burstRadius = Math.sin(t * Math.PI) * 2.8;
        CinematicMath.Point burst = origin.add(Math.cos(a) * burstRadius, Math.sin(a) * burstRadius,
            Math.sin(a * 2.0) * burstRadius);
        return new CinematicMath.Point(
            burst.x() + (orbit.x() - burst.x()) * t,
            burst.y() + (orbit.y() - burst.y()) * t,
            burst.z() + (orbit.z() - burst.z()) * t);
    }

    /** Blue tint amount for the given phase. */
    public static double blue(Phase phase, double transition) {
        // The tint starts at transition tick 20 and is full by tick 140.
        if (phase == Phase.DESPERATION_TRANSITION) return CinematicMath.smooth((transition - 20.0) / 120.0);
        return phase == Phase.DESPERATION || phase == Phase.CORE_EXPOSED || phase.finale() ? 1.0 : 0.0;
    }
}
