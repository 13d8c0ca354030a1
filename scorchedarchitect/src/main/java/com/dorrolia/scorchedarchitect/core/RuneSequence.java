/*
 * Places rune waypoints around an arena in groups of three that form an equilateral triangle of
 * side WARD_SPACING, set back from an actor toward the centre. step turns elapsed time into which
 * of the three points to reveal. waypoint derives one point directly from an actor position.
 * routes builds full triples for up to six actors, keeping them inside the arena, clear of the
 * boss, and apart from the actors and from each other.
 */
package com.dorrolia.scorchedarchitect.core;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/** Fixed staging of rune waypoints and routes around the arena. */
public final class RuneSequence {
    public static final int INTERVAL = 30;
    public static final double APPROACH = 9.0;
    public static final double WARD_SPACING = 6.8;

    private RuneSequence() {}

    /** Zero-based index to reveal at an elapsed age, one step per interval, capped at 2. */
    public static int step(double elapsed) {
        // Elapsed 45 gives floor(1.5) = 1; negative ages clamp to 0, and anything from 90 on stays
        // at 2.
        return Math.max(0, Math.min(2, (int) Math.floor(elapsed / INTERVAL)));
    }

    /**
     * Offsets along the unit direction from the centre to (x, z), which falls back to +z within
     * .01 of the origin, and along its perpendicular. For x = 20, z = 0: index 0 gives (11, 0),
     * index 1 gives (11, 6.8), and index 2 gives about (5.11, 3.4). Points past max(3, radius - 4)
     * are scaled back onto that circle.
     */
    public static CinematicMath.Point waypoint(double x, double z, int index, double radius) {
        double r = Math.hypot(x, z);
        double nx = r < .01 ? 0 : x / r;
        double nz = r < .01 ? 1 : z / r;
        double side = index == 1 ? WARD_SPACING : index == 2 ? WARD_SPACING * .5 : 0;
        double inward = APPROACH + (index == 2 ? Math.sqrt(3) * WARD_SPACING / 2 : 0);
        double px = x - nz * side - nx * inward;
        double pz = z + nx * side - nz * inward;
        double length = Math.hypot(px, pz);
        double limit = Math.max(3, radius - 4);
        if (length > limit) { px *= limit / length; pz *= limit / length; }
        return new CinematicMath.Point(px, 1, pz);
    }

    public static List<CinematicMath.Point> routes(List<CinematicMath.Point> actors, double radius) {
        return routes(actors, radius, 0, 0);
    }

    public static List<CinematicMath.Point> routes(List<CinematicMath.Point> actors, double radius, double bossX, double bossZ) {
        ArrayList<CinematicMath.Point> out = new ArrayList<>();
        List<CinematicMath.Point> ordered = actors.stream().sorted(Comparator
                .comparingDouble(CinematicMath.Point::x).thenComparingDouble(CinematicMath.Point::z)).limit(6).toList();
        for (CinematicMath.Point actor : ordered) {
            boolean share = false;
            // An actor within 15 of the first point of any triple already placed shares that route
            // and adds nothing.
            for (int i = 0; i < out.size(); i += 3)
                if (Math.hypot(actor.x() - out.get(i).x(), actor.z() - out.get(i).z()) < 15) share = true;
            if (share) continue;
            double bx = actor.x(), bz = actor.z();
            boolean placed = false;
            // Tries 36 headings ten degrees apart at each of ten distances, growing by 1.05 from
            // APPROACH. An actor with no fitting triple after 360 tries gets no waypoints.
            for (int attempt = 0; attempt < 360 && !placed; attempt++) {
                double angle = Math.atan2(bz, bx) + attempt % 36 * Math.PI / 18;
                double approach = APPROACH + attempt / 36 * 1.05;
                double x = bx - Math.cos(angle) * approach, z = bz - Math.sin(angle) * approach;
                var candidate = new java.util.ArrayList<CinematicMath.Point>();
                for (int step = 0; step < 3; step++) {
                    double side = step == 1 ? WARD_SPACING : step == 2 ? WARD_SPACING * .5 : 0;
                    double inward = step == 2 ? Math.sqrt(3.0) * WARD_SPACING * .5 : 0;
                    candidate.add(new CinematicMath.Point(x - Math.sin(angle) * side - Math.cos(angle) * inward, 1,
                            z + Math.cos(angle) * side - Math.sin(angle) * inward));
                }
                if (candidate.stream().anyMatch(p -> Math.hypot(p.x(), p.z()) > radius - 3)
                        || candidate.stream().anyMatch(p -> !ObjectivePlacement.clear(p.x(), p.z(), bossX, bossZ, 4))
                        || candidate.stream().anyMatch(p -> ordered.stream().anyMatch(q -> Math.hypot(p.x() - q.x(), p.z() - q.z()) < WARD_SPACING))
                        || candidate.stream().anyMatch(p -> out.stream().anyMatch(q -> Math.hypot(p.x() - q.x(), p.z() - q.z()) < 5.6))) continue;
                out.addAll(candidate);
                placed = true;
            }
        }
        return List.copyOf(out);
    }
}
