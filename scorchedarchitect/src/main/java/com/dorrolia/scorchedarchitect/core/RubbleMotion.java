package com.dorrolia.scorchedarchitect.core;

/** Debris emerges, decelerates/occasionally rises, then accelerates downward toward the ground target. */
public final class RubbleMotion {
    /** Tiny upward emergence before the controlled ground throw begins. */
    public static final int LIFT = 24;

    private RubbleMotion() {}

    /** Frames for the projectile phase only. */
    public static int groundFlight(double distance) {
        // One frame per 4.1 blocks, clamped to 12..26; e.g. 82 blocks gives 20 frames, and a
        // negative distance gets 12.
        return Math.max(12, Math.min(26, (int) Math.ceil(Math.max(0.0, distance) / 4.1)));
    }

    /** Emerges upward, then throws along a shallow arc to the landing point. */
    public static CinematicMath.Point position(CinematicMath.Point origin, CinematicMath.Point landing,
            double frame, int flight) {
        var source = origin.add(0.0, 7.0, 0.0);
        // For the first LIFT frames the piece rises straight up 7 blocks from the origin.
        if (frame < LIFT) return CinematicMath.mix(origin, source, frame / LIFT);
        // Flight is floored at 1 so the division cannot be by zero; clamping keeps the piece on
        // the landing point once the flight ends.
        double progress = Math.max(0.0, Math.min(1.0, (frame - LIFT) / Math.max(1, flight)));
        // The extra height peaks at 5 mid-flight and is zero at both ends, so the path still
        // starts at the source and ends on the landing point.
        double arc = Math.sin(progress * Math.PI) * 5.0;
        return new CinematicMath.Point(source.x() + (landing.x() - source.x()) * progress,
                source.y() + (landing.y() - source.y()) * progress + arc,
                source.z() + (landing.z() - source.z()) * progress);
    }

    /** Holds still, settles and rises toward the release point, then follows one ballistic arc. */
    public static CinematicMath.Point heldPosition(CinematicMath.Point origin, CinematicMath.Point landing,
            double frame, int flight) {
        flight = Math.max(1, flight);
        var release = release(origin, landing, flight);
        var velocity = releaseVelocity(origin, landing, flight);
        // Held until frame 40, lifted until frame 70, then ballistic for flight frames.
        if (frame < 40.0) return origin;
        if (frame < 70.0) {
            // Constant lift speed; velocity stays continuous at the release frame.
            double lift = 0.1;
            double elapsed = Math.max(0.0, frame - 60.0);
            // t stays 0 before frame 60, so sideways motion starts there; the cubic ease ends with
            // slope 3*(release-origin)/10, which equals the launch velocity for the fraction used
            // in release.
            double t = elapsed / 10.0;
            double eased = t * t * t;
            // Makes the curve below reach release height at frame 70 with vertical speed equal to
            // the launch speed; without the floors in release and releaseVelocity it works out to
            // 1.0.
            double settleHeight = release.y() - origin.y() - 5.0 * (lift + velocity.y());
            double acceleration = (velocity.y() - lift) / 10.0;
            double vertical = frame < 60.0
                    ? MotionCurves.settle(new CinematicMath.Point(0.0, settleHeight, 0.0),
                            new CinematicMath.Point(0.0, -lift, 0.0), new CinematicMath.Point(0.0, acceleration, 0.0),
                            new CinematicMath.Point(0.0, 0.0, 0.0), 60.0 - frame, 20.0).y()
                    : settleHeight + lift * elapsed + 0.5 * acceleration * elapsed * elapsed;
            return new CinematicMath.Point(origin.x() + (release.x() - origin.x()) * eased,
                    origin.y() + vertical, origin.z() + (release.z() - origin.z()) * eased);
        }
        double t = Math.max(0.0, Math.min(flight, frame - 70.0));
        // Solves release.y + vy*flight + g*flight^2/2 = landing.y; without the floors g =
        // -0.8/flight, e.g. -0.04 for 20 frames.
        double gravity = 2.0 * (landing.y() - release.y() - velocity.y() * flight)
                / ((double) flight * flight);
        return release.add(velocity.x() * t, velocity.y() * t + 0.5 * gravity * t * t,
                velocity.z() * t);
    }

    private static CinematicMath.Point release(CinematicMath.Point origin, CinematicMath.Point landing,
            int flight) {
        flight = Math.max(1, flight);
        // Share of the horizontal distance covered before release; flight 20 gives 10/70 = 1/7.
        double fraction = 10.0 / (3 * flight + 10);
        // Always reserve a few blocks for the visible parabola.
        double height = Math.max(RigScale.world(6.0),
                (5.0 * (landing.y() - origin.y()) / flight + 3.5) / (1.0 + 5.0 / flight));
        return new CinematicMath.Point(origin.x() + (landing.x() - origin.x()) * fraction,
                origin.y() + height,
                origin.z() + (landing.z() - origin.z()) * fraction);
    }

    /** Per-tick launch velocity that carries the release point to the landing point within the flight. */
    public static CinematicMath.Point releaseVelocity(CinematicMath.Point origin, CinematicMath.Point landing,
            int flight) {
        flight = Math.max(1, flight);
        var release = release(origin, landing, flight);
        double clampedX = (landing.x() - release.x()) / flight;
        // Covers the remaining drop plus 0.4 per frame; with the height formula in release,
        // unfloored values give height = 5*vy + 1.5.
        double clampedY = Math.max(RigScale.world(0.18), (landing.y() - release.y()) / flight + 0.4);
        double clampedZ = (landing.z() - release.z()) / flight;
        return new CinematicMath.Point(clampedX, clampedY, clampedZ);
    }

    /** Rotation age that eases in over the eight frames after release. */
    public static double heldRotationAge(double frame) {
        double t = Math.max(0.0, frame - 70.0);
        // Exactly 24 up to frame 70, since t is 0 there whatever ease returns.
        return 24.0 + t * MotionCurves.ease(t / 8.0);
    }

    /** Small local rotation in the X/Y plane that starts after the lift. */
    public static CinematicMath.Point offset(double localX, double localY, double localZ, double frame) {
        // Turns about the Z axis at 0.042 radians per frame after LIFT; 100 frames later the angle
        // is 4.2.
        double angle = Math.max(0.0, frame - LIFT) * 0.042;
        double cosine = Math.cos(angle), sine = Math.sin(angle);
        return new CinematicMath.Point(localX * cosine - localY * sine,
                localX * sine + localY * cosine, localZ);
    }
}
