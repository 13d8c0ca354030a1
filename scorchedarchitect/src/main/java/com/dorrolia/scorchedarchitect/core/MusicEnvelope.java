package com.dorrolia.scorchedarchitect.core;

/** Continuous music envelopes. */
public final class MusicEnvelope {
    private MusicEnvelope() {
    }

    /** Equal-power crossfade for two non-negative voice amplitudes. */
    public static double gain(double a, double b, double elapsed, double duration) {
        double t = Math.max(0.0, Math.min(1.0, elapsed / Math.max(1.0, duration)));
        // This interpolates power, not amplitude: halfway from a = 1 to b = 0 gives about 0.707.
        return Math.sqrt(Math.max(0.0, a * a * (1.0 - t) + b * b * t));
    }

    /**
     * Eased exponential decay down to 10^-4.8 of full amplitude, faded to
     * exactly zero over the last tenth of the duration.
     */
    public static double tail(double elapsed, double duration) {
        double total = Math.max(1.0, duration);
        if (elapsed >= total) {
            return 0.0;
        }
        if (elapsed <= 0.0) {
            return 1.0;
        }
        double tau = Math.max(0.0, Math.min(1.0, elapsed / total));
        double exponential = Math.pow(10.0, -4.8 * MotionCurves.ease(tau));
        // The hold factor is 1 until 90% of the duration, then eases to 0, so the tail ends
        // exactly silent.
        double hold = 1.0 - MotionCurves.ease((tau - 0.9) / 0.1);
        return exponential * hold;
    }
}
