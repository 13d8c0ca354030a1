package com.dorrolia.scorchedarchitect.core;

/** Pure dramatic envelopes for The World Eater finale. */
public final class DevouringAudio {
    private DevouringAudio() {}

    /** Fades ordinary mobs out over the fifteen ticks after tick 285. */
    public static double mobGain(double tick) {
        // Gain is 1 minus the eased progress; tick 292.5 feeds the ease 0.5.
        return 1.0 - MotionCurves.ease((tick - 285.0) / 15.0);
    }
}
