package com.dorrolia.scorchedarchitect.core;

/// Exponential approach of angles and rotations toward a target, with the
/// step clamped to five ticks.
public final class PoseSpring {
    private PoseSpring() { }

    public static double approach(double current, double target, double ticks) {
        // Caps a long tick gap at 5. With the 2.4 constant that moves about 88% of the way, never
        // past the target.
        double dt = Math.max(0.0, Math.min(5.0, ticks));
        // Signed shortest angle difference, so the approach never turns the long way round.
        double delta = Math.atan2(Math.sin(target - current), Math.cos(target - current));
        return current + delta * (1.0 - Math.exp(-dt / 2.4));
    }

    public static HandArticulation.Rotation approach(HandArticulation.Rotation current,
            HandArticulation.Rotation target, double ticks) {
        return RigTransforms.slerp(current, target,
                1.0 - Math.exp(-Math.max(0.0, Math.min(5.0, ticks)) / 3.2));
    }
}
