/*
 * Computes a vortex angle as a log-of-latitude spiral offset plus a slow tick drift whose sine
 * wobble grows toward the pole, scaled by 1.18 for every layer but 0, plus 0.24 per layer.
 */
package com.dorrolia.scorchedarchitect.core;

/** Deterministic polar log-spiral motion for the sky vortex. */
public final class SkyVortex {
    private SkyVortex() {}

    public static double angle(double latitude, double ticks, int layer) {
        double pole = 1 - Math.max(0, Math.min(1, latitude));
        pole *= pole;
        double capture = 0.85 * Math.log(0.12 + latitude);
        double drift = ticks * 0.00065 + Math.sin(ticks * 0.00025) * 0.7 * pole;
        return capture + drift * (layer == 0 ? 1 : 1.18) + layer * 0.24;
    }
}
