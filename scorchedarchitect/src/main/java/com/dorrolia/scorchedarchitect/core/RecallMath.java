/*
 * Gives the recall cinematic's body path, hand placement and fixed hand rotation, plus its
 * opening, closing and veil curves, all as functions of tick age built from CinematicMath.smooth
 * ramps over fixed tick ranges.
 */
package com.dorrolia.scorchedarchitect.core;

/** Recall cinematic timing and hand placement. */
public final class RecallMath {
    public static final int WARNING = 30;

    public static final int DURATION = 112;
    public static final int TRANSFER = 98;
    public static final int ARRIVAL = 28;
    public static final double PORTAL_Z = 6.0D;

    private RecallMath() {}

    public static CinematicMath.Point body(double age) {
        return new CinematicMath.Point(0.0D, 0.70D * CinematicMath.smooth((age - ARRIVAL) / 22.0D),
                7.7D * CinematicMath.smooth((age - 48.0D) / 48.0D));
    }

    public static CinematicMath.Point hand(double age) {
        CinematicMath.Point body = body(age);
        HandArticulation.Rotation rotation = rotation(age);
        CinematicMath.Point cavity = RigTransforms.rotate(GripContact.CAVITY, rotation);
        // Places the hand so its grip cavity, under the fixed rotation, sits 1.0 above the body.
        // The hand then blends from z 9 toward that target with weight (age - 6) / 30.
        CinematicMath.Point target = body.add(-cavity.x(), 1.0D - cavity.y(), -cavity.z());
        return CinematicMath.mix(new CinematicMath.Point(target.x(), target.y(), 9.0D), target,
                (age - 6.0D) / 30.0D);
    }

    public static HandArticulation.Rotation rotation(double age) {
        return new HandArticulation.Rotation(Math.PI / 2.0D, 0.0D, -Math.PI / 2.0D);
    }

    public static double open(double age) {
        // An opening ramp over ticks 0 to 12, multiplied by a release ramp that starts at tick
        // TRANSFER + 2 = 100.
        return CinematicMath.smooth(age / 12.0D) * (1.0D - CinematicMath.smooth((age - TRANSFER - 2.0D) / 12.0D));
    }

    public static double close(double age) {
        return CinematicMath.smooth((age - ARRIVAL) / 18.0D);
    }

    public static double veil(double age) {
        return CinematicMath.smooth((age - 88) / 9.0D);
    }
}
