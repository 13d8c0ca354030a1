/*
 * Timing and reach for a hand that rises from the ground, warns for WARNING ages, stays armed
 * until ACTIVE_END and sinks away by LIFETIME. close separately times its grip on a caught target.
 */
package com.dorrolia.scorchedarchitect.core;

/** Timing and reach of the ground hand. */
public final class GroundHandMath {
    public static final int WARNING = 30;
    public static final int ACTIVE_END = 190;
    public static final int LIFETIME = 230;
    public static final int STUN = 60;
    public static final int IMMUNITY = 120;
    public static final int LIMIT = 12;
    public static final double REACH = 1.65;

    private GroundHandMath() {}

    public static boolean armed(double age) { return age >= WARNING && age < ACTIVE_END; }

    public static boolean touches(double localX, double y, double localZ) {
        // Tests an upright cylinder: the horizontal distance must be within REACH and the height
        // from -0.4 to 1.8, and NaN or infinite coordinates never count as a hit.
        return Double.isFinite(localX) && Double.isFinite(y) && Double.isFinite(localZ)
                && localX * localX + localZ * localZ <= REACH * REACH && y >= -0.4 && y <= 1.8;
    }

    public static double baseY(double age) {
        double raise = emerge(age);
        return -3.4 + 4.8 * raise;
    }

    public static double emerge(double age) {
        double raise = CinematicMath.smooth(age / WARNING)
                * (1.0 - CinematicMath.smooth((age - ACTIVE_END) / (LIFETIME - ACTIVE_END)));
        // After the warning, the rise bobs between 0.88 and 1.0 with a period of 48 in age.
        double settle = age < WARNING ? 1.0
                : 0.94 + 0.06 * Math.cos((age - WARNING) * Math.PI / 24.0);
        return raise * settle;
    }

    public static double close(double caughtAge) {
        // A negative age means nothing is caught. The grip shuts over 7 and reopens over the 10
        // before STUN, with its argument reaching 1 at age 60.
        if (caughtAge < 0.0) return 0.0;
        return CinematicMath.smooth(caughtAge / 7.0)
                * (1.0 - CinematicMath.smooth((caughtAge - STUN + 10.0) / 10.0));
    }
}
