/*
 * Turns an alchemy fraction or authored ritual time into the pitch, lift and yaw of a ritual item,
 * with every ramp passed through a quintic smootherstep clamped to [0, 1]. The pitch rules have
 * the form 90 * (1 - up * (1 - down)), so the item starts at 90, drops to 0 once up completes, and
 * returns to 90 once down completes.
 */
package com.dorrolia.scorchedarchitect.core;

public final class RitualItemRest {
    /** Fraction of the alchemy at which the result is shown. */
    public static final double ALCHEMY_BOND = 0.78;

    private RitualItemRest() {
    }

    public static boolean alchemyResult(double fraction) {
        return fraction >= ALCHEMY_BOND;
    }

    private static double ease(double value) {
        double t = Math.max(0, Math.min(1, value));
        // Computes 6t^5 - 15t^4 + 10t^3, which maps 0 to 0, 0.5 to 0.5 and 1 to 1.
        return t * t * t * (t * (t * 6 - 15) + 10);
    }

    public static double alchemyPitch(double fraction, boolean active) {
        if (!active) {
            return 90;
        }
        // At fraction 0.5, set = 1 and grounding = 0, so the pitch is 0. Past 0.88 grounding
        // reaches 1 and the pitch is back to 90.
        double set = ease((fraction - 0.06) / 0.22);
        double grounding = ease((fraction - 0.74) / 0.14);
        return 90 * (1 - set * (1 - grounding));
    }

    public static double alchemyLift(double fraction, boolean active) {
        // Lift rises between fractions 0.025 and 0.275 and falls again between 0.88 and 1.0.
        return !active ? 0 : ease((fraction - 0.025) / 0.25) * (1 - ease((fraction - 0.88) / 0.12));
    }

    public static double alchemyYaw(double fraction, double spinningYaw, boolean active) {
        if (!active) {
            return 0;
        }
        // After the bond, the yaw is folded into [-180, 180] (370 becomes 10) and scaled to 0 by
        // fraction 0.96.
        return fraction < ALCHEMY_BOND ? spinningYaw
                : Math.IEEEremainder(spinningYaw, 360) * (1 - ease((fraction - ALCHEMY_BOND) / 0.18));
    }

    public static double ritualPitch(int mode, double authored) {
        // Mode 0 remaps authored time through SovereignRitualMotion.playbackTime and uses shorter
        // windows. Every other mode uses authored time directly.
        double t = mode == 0 ? SovereignRitualMotion.playbackTime(authored) : authored;
        double up = mode == 0 ? ease((t - 84) / 38)
                : ease((t - 90) / 50);
        double down = mode == 0 ? ease((t - 304) / 26)
                : ease((t - 400) / 35);
        return 90 * (1 - up * (1 - down));
    }
}
