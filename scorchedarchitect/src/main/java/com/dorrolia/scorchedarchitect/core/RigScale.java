package com.dorrolia.scorchedarchitect.core;

/**
 * Converts between authored rig coordinates and world-scaled coordinates by a
 * uniform factor.
 */
public final class RigScale {
    public static final double FACTOR = 1.65;

    private RigScale() {}

    /**
     * For example, 10 blocks become 16.5. Authored() divides by the same factor, so a round trip
     * returns the input up to rounding.
     */
    public static double world(double blocks) { return blocks * FACTOR; }
    public static CinematicMath.Point world(CinematicMath.Point p) {
        return new CinematicMath.Point(world(p.x()), world(p.y()), world(p.z()));
    }
    public static CinematicMath.Point authored(CinematicMath.Point p) {
        return new CinematicMath.Point(p.x() / FACTOR, p.y() / FACTOR, p.z() / FACTOR);
    }
}
