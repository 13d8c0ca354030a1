/*
 * Gives movement speed and turn rate for a phase, where retaliation stops movement and raises the
 * turn rate to 14.
 */
package com.dorrolia.scorchedarchitect.core;

public final class LocomotionProfile {
    private LocomotionProfile() {
    }

    public static double speed(Phase phase, boolean retaliation) {
        return retaliation ? 0 : AscensionRules.ambientSpeed(phase);
    }

    public static float turn(Phase phase, boolean retaliation) {
        return retaliation ? 14 : phase.stage() == 4 ? 10 : phase.stage() == 3 ? 6 : 3;
    }

    public static boolean retaliationBurst(long age) {
        return false;
    }

    public static int sweepSteps(double radians) {
        // For example, pi / 2 radians gives ceil(7.85) = 8 steps, and a zero sweep still yields 1.
        return Math.max(1, (int) Math.ceil(Math.abs(radians) / 0.2));
    }
}
