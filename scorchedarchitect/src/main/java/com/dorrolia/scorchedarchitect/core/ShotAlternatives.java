package com.dorrolia.scorchedarchitect.core;

/** Deterministic around-the-shoulder / rear-quarter framing options. */
public final class ShotAlternatives {
    private ShotAlternatives() {}

    /** {yaw radians, height, distance multiplier}. Index 0 leaves the desired position unchanged. */
    private static final double[][] OPTIONS = {
            {0.00, 0.0, 1.00}, {0.40, 2.0, 1.00}, {-0.40, 2.0, 1.00}, {0.78, 5.0, 0.95},
            {-0.78, 5.0, 0.95}, {1.25, 8.0, 0.85}, {-1.25, 8.0, 0.85}, {0.00, 12.0, 0.80}
    };

    public static int count() { return OPTIONS.length; }

    public static CinematicMath.Point at(CinematicMath.Point neutral, CinematicMath.Point target, int option) {
        // Out-of-range options clamp to the nearest entry, so -3 uses option 0 and 99 uses option
        // 7.
        double[] o = OPTIONS[Math.max(0, Math.min(OPTIONS.length - 1, option))];
        double dx = neutral.x() - target.x();
        double dz = neutral.z() - target.z();
        double cos = Math.cos(o[0]);
        double sin = Math.sin(o[0]);
        // Rotates the target-to-neutral offset about the vertical axis by the yaw and scales its
        // horizontal length. The height is added to neutral's y, not the target's.
        return new CinematicMath.Point(
                target.x() + (dx * cos - dz * sin) * o[2], neutral.y() + o[1],
                target.z() + (dx * sin + dz * cos) * o[2]);
    }

    /** Keeps the preferred option while it is clear, otherwise picks the first clear one. */
    public static int select(boolean[] clear, int preferred) {
        if (preferred >= 0 && preferred < clear.length && clear[preferred]) return preferred;
        for (int i = 0; i < clear.length; i++) if (clear[i]) return i;
        // With no clear option, the preferred index is returned, clamped into range.
        return Math.max(0, Math.min(OPTIONS.length - 1, preferred));
    }
}
