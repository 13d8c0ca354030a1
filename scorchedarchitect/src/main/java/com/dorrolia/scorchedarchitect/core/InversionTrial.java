/*
 * Places the safe pockets of the reverse-gravity hazard and tests positions against them. The six
 * pocket centres depend only on arena radius and seed, so `safe` rebuilds them on each call and
 * needs no shared state. `nearActor` separately gives a ground point pulled in from an actor.
 */
package com.dorrolia.scorchedarchitect.core;

/** Safe-pocket geometry for the reverse-gravity ground hazard. */
public final class InversionTrial {
    public static final int POCKETS = 6;
    public static final double RADIUS = 3.6;
    public static final double HEIGHT = 56;
    public static final double SAFE_RADIUS = 3.25;

    private InversionTrial() {
    }

    /**
     * Returns a ground point on the line from the arena centre to the actor, 4.5 blocks nearer the
     * centre and capped at arenaRadius - 4. For example, an actor at (30, 40) with arenaRadius 40
     * has distance 50 and radius min(36, 45.5) = 36, giving (21.6, 0, 28.8).
     */
    public static CinematicMath.Point nearActor(double actorX, double actorZ, double arenaRadius) {
        double distance = Math.hypot(actorX, actorZ);
        // An actor at the centre has no direction, and dividing by a near-zero distance would blow
        // up, so the centre itself is returned.
        if (distance < 0.001) {
            return new CinematicMath.Point(0, 0, 0);
        }
        double radius = Math.max(0, Math.min(Math.max(0, arenaRadius - 4), distance - 4.5));
        return new CinematicMath.Point(actorX * radius / distance, 0, actorZ * radius / distance);
    }

    public static CinematicMath.Point pocket(int index, double arenaRadius, long seed) {
        // Pockets are spaced 60 degrees apart, and the +0.5 puts them between the axes. floorMod
        // maps any seed, including negative ones, to a 0..359 degree rotation. For example, index
        // 0 with seed 0 sits at 30 degrees.
        double angle = (index + 0.5) * Math.PI * 2 / POCKETS + Math.floorMod(seed, 360) * Math.PI / 180;
        // For example, arenaRadius 40 gives radius 19.2; from arenaRadius 52.08 upward the radius
        // stays at 25.
        double radius = Math.min(25, arenaRadius * 0.48);
        return new CinematicMath.Point(Math.cos(angle) * radius, 0, Math.sin(angle) * radius);
    }

    /** A position is safe only while it stands inside one of the pockets. */
    public static boolean safe(double x, double y, double z, double arenaRadius, long seed) {
        // Both height bounds are inclusive, and outside them no pocket protects.
        if (y < -1.5 || y > HEIGHT) {
            return false;
        }
        for (int pocket = 0; pocket < POCKETS; pocket++) {
            CinematicMath.Point center = pocket(pocket, arenaRadius, seed);
            // Only horizontal distance counts, so a pocket is a vertical cylinder of radius
            // SAFE_RADIUS.
            if (Math.hypot(x - center.x(), z - center.z()) <= SAFE_RADIUS) {
                return true;
            }
        }
        return false;
    }
}
