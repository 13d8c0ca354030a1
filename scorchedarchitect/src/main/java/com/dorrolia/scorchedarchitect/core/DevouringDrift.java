package com.dorrolia.scorchedarchitect.core;

/** Deterministic per-mob drift for The World Eater finale. */
public final class DevouringDrift {
    public record Lift(double inward, double height, double roll, double scale) { }

    private DevouringDrift() { }

    /** Rises after a per-seed delay, then sinks inward and shrinks. */
    public static Lift at(double tick, int seed) {
        // floorMod keeps n within 0..16 even for negative seeds, delaying the rise by up to 12.8
        // ticks.
        int n = Math.floorMod(seed, 17);
        double rise = MotionCurves.ease((tick - 45.0 - n * 0.8) / 170.0);
        double sink = MotionCurves.ease((tick - 280.0) / 55.0);
        // After tick 280, sinking subtracts up to 12 blocks, while the scale drops toward 0.02.
        double height = rise * (5.0 + n * 0.38 + Math.sin(tick * 0.045 + n) * 0.35) - sink * 12.0;
        return new Lift(sink * 0.75, height, Math.sin(tick * 0.025 + n) * rise * 0.16, 1.0 - sink * 0.98);
    }
}
