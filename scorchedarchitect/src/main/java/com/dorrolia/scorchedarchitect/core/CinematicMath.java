/*
 * Geometry for grab cinematics. Point is an immutable 3D value. smooth() clamps and eases, and
 * mix() blends points with it. gripFeet builds a hand path: an arc during windup, then a keyframe
 * track timed by the GRAB constants. Yaw-only conversions go between local and world frames, and
 * camera offsets a shot eye by the hand position.
 */
package com.dorrolia.scorchedarchitect.core;

/** Pure mathematics for cinematic choreography. */
public final class CinematicMath {
    public record Point(double x, double y, double z) {
        public Point add(double dx, double dy, double dz) {
            return new Point(x + dx, y + dy, z + dz);
        }

        public boolean finite() {
            return Double.isFinite(x) && Double.isFinite(y) && Double.isFinite(z);
        }
    }

    private CinematicMath() {}

    /**
     * Keyframe times, in the same age units, used by gripFeet after windup.
     */
    public static final int GRAB_IMPACT = 54;
    public static final int GRAB_ACTIVE = 108;
    public static final int GRAB_THROW = 82;
    public static final int RETALIATION_DURATION = 360;
    public static final int EXECUTION_TICK = 332;
    public static final double CAPTURE_RADIUS = 3.25;

    /**
     * Smoothstep on the clamped value: 0.25 gives 0.15625, 0.5 gives 0.5. Flat at both ends.
     */
    public static double smooth(double value) {
        final double t = Math.max(0.0, Math.min(1.0, value));
        return t * t * (3.0 - 2.0 * t);
    }

    /**
     * Because smooth clamps, the result never leaves the segment from a to b.
     */
    public static Point mix(Point a, Point b, double value) {
        final double s = smooth(value);
        return new Point(
                a.x + (b.x - a.x) * s,
                a.y + (b.y - a.y) * s,
                a.z + (b.z - a.z) * s);
    }

    /**
     * Side 0 takes the left lower part and any other value the right. The rest rotation still
     * indexes with side+2.
     */
    public static Point idleFeet(int side) {
        // The resting hand cavity, rotated into world space and placed on the lower part's base.
        final Part leg = side == 0 ? Part.LEFT_LOWER : Part.RIGHT_LOWER;
        final PartPose.Offset basis = PartPose.base(leg);
        final Point cavity = RigTransforms.toWorldVector(RigTransforms.rotate(GripContact.CAVITY,
                HandArticulation.rest(side + 2)));
        return new Point(basis.x() + cavity.x(),
                8.25 + cavity.y() - 0.6060606060606061,
                basis.z() + cavity.z());
    }

    /**
     * Up to windup, the hand arcs idle→reach→capture→spawn with progress elapsed/windup; max(1,…)
     * keeps a zero windup from dividing by zero. Afterwards the track is keyed on age: spawn at 0,
     * empty at 24, stretched at 40, impact held from 54 to 63, windup at 72, throw at 82, release
     * at 90, and back to idle at 108+recovery. sign mirrors x for the right side.
     */
    public static Point gripFeet(CinematicKind kind, int side, Point spawn, double elapsed,
                                 Attack.Timing timing) {
        final double sign = side == 0 ? 1.0 : -1.0;
        final Point idle = idleFeet(side);
        final Point reach = idle.add(sign * 1.4, 1.6, 1.0);
        final Point capture = spawn.add(sign * 0.6, 1.2, -1.0);
        if (elapsed <= timing.windup()) {
            return MotionCurves.arc(idle, reach, capture, spawn,
                    elapsed / Math.max(1, timing.windup()));
        }
        final double age = elapsed - timing.windup();
        final Point empty = kind == CinematicKind.DUAL_SMASH
                ? new Point(sign * 9.0, 11.0, 9.0)
                : new Point(sign * 5.0, 13.0, 8.0);
        final Point stretched = kind == CinematicKind.DUAL_SMASH
                ? new Point(sign * 11.0, 12.0, 8.0)
                : new Point(sign * 5.8, 14.0, 8.0);
        final Point impact = kind == CinematicKind.DUAL_SMASH
                ? new Point(sign * 0.38 / 1.65, 10.0, 9.0)
                : new Point(sign * 4.0, 11.0, 8.0);
        final Point windup = new Point(sign * 5.5, 12.0, 6.5);
        final Point throw_ = new Point(sign * 13.5, 13.0, 15.0);
        final Point release = throw_.add(sign * 1.6, -0.8, 1.5);
        // Key times rise strictly because recovery is clamped to at least 1, so idle lands after
        // release at 90.
        return new PoseTrack(
                key(0, spawn),
                key(GRAB_IMPACT - 30, empty),
                key(GRAB_IMPACT - 14, stretched),
                key(GRAB_IMPACT, impact),
                key(GRAB_IMPACT + 9, impact),
                key(GRAB_IMPACT + 18, windup),
                key(GRAB_THROW, throw_),
                key(GRAB_THROW + 8, release),
                key(GRAB_ACTIVE + Math.max(1, timing.recovery()), idle)
        ).sample(age).at();
    }

    /**
     * Keys carry a zero rotation; only .at() of the sample is returned.
     */
    private static PoseTrack.Key key(double time, Point at) {
        return new PoseTrack.Key(time, at, new HandArticulation.Rotation(0, 0, 0));
    }

    /**
     * Closes over ages -3 to 5 and releases over 79 to 86. Example: age 0 gives smooth(0.375) ≈
     * 0.316.
     */
    public static double clench(double age) {
        final double close = smooth((age + 3.0) / 8.0);
        final double fade = 1.0 - smooth((age - 79.0) / 7.0);
        return close * fade;
    }

    /**
     * Rises from 0 at age 60 to 11 at age 114, the same window as the retaliation rise in
     * CaptiveMotion; age 87 gives 5.5.
     */
    public static double lift(double age) {
        return 11.0 * smooth((age - 60.0) / 54.0);
    }

    /**
     * Rotates x and z by yaw, then translates; y only shifts. Example: yaw π/2 maps local (1,0,0)
     * to origin+(0,0,1).
     */
    public static Point localToWorld(Point local, Point origin, double yawRadians) {
        final double cos = Math.cos(yawRadians);
        final double sin = Math.sin(yawRadians);
        return new Point(
                origin.x + local.x * cos - local.z * sin,
                origin.y + local.y,
                origin.z + local.x * sin + local.z * cos);
    }

    /**
     * Inverse of localToWorld: the transposed rotation undoes it, so world origin+(0,0,1) at yaw
     * π/2 returns (1,0,0).
     */
    public static Point worldToLocal(Point world, Point origin, double yawRadians) {
        final double dx = world.x - origin.x;
        final double dz = world.z - origin.z;
        final double cos = Math.cos(yawRadians);
        final double sin = Math.sin(yawRadians);
        return new Point(dx * cos + dz * sin, world.y - origin.y,
                -dx * sin + dz * cos);
    }

    /**
     * The shot's eye is shifted by the hand coordinates, so the camera follows the hand.
     */
    public static Point camera(CinematicKind kind, int side, Point spawn,
                               Point hand, double elapsed) {
        return CameraShots.shot(kind, side, spawn, elapsed).eye()
                .add(hand.x(), hand.y(), hand.z());
    }
}
