package com.dorrolia.scorchedarchitect.core;

/** Continuous, bounded correction of the playback age toward a target age. */
public final class DevouringPlayback {
    private double age;

    public void reset(double selected) { age = Math.max(0.0, Math.min(400.0, selected)); }
    public double age() { return age; }

    /** Holds still while paused, otherwise advances at 80% to 120% of real time toward the target. */
    public double advance(double seconds, double server, boolean frozen) {
        // Non-finite or non-positive frame times leave the age unchanged.
        if (frozen || !Double.isFinite(seconds) || seconds <= 0) return age;
        // Frame time is capped at 0.15 s, or 3 ticks, so a stall cannot cause a large jump.
        double real = Math.min(0.15, seconds) * 20.0;
        double drift = server - age - real;
        // Each tick of lag adds 2.5% to the rate, within 0.8..1.2; being 4 ticks behind gives 1.1.
        double compensation = Math.max(0.8, Math.min(1.2, 1.0 + drift * 0.025));
        age = Math.min(400.0, age + real * compensation);
        return age;
    }
}
