package com.dorrolia.scorchedarchitect.core;

/** Finger and thumb control curves for the grip rig. */
public final class GripArt {
    private GripArt() {}

    /**
     * Later joints start closing later (delay 0, 0.07, 0.14) but are rescaled so all reach full at
     * close = 1. Joints above 1 use the 0.78 amplitude, and negative joints use the joint-0 delay.
     */
    public static double finger(int joint, double close) {
        double delay = Math.max(0, Math.min(2, joint)) * 0.07;
        double amount = (joint == 0 ? 0.62 : joint == 1 ? 1.03 : 0.78)
                * MotionCurves.ease((close - delay) / (1.0 - delay));
        return amount;
    }

    /**
     * Per-finger form: the outer fingers close a little behind the index (finger 0 first, then
     * 0.03 of the close later per finger), so a fist rolls shut from index to little finger.
     */
    public static double finger(int joint, double close, int finger) {
        double lag = Math.max(0, Math.min(3, finger)) * 0.03;
        return finger(joint, (close - lag) / (1.0 - lag));
    }

    /**
     * Sideways spread of a finger's base: the four fingers fan symmetrically about the middle of
     * the hand (-1.5, -0.5, 0.5, 1.5 steps of 0.16 rad at full splay). A closing grip pulls them
     * together, down to 30% of the spread at a full fist.
     */
    public static double spread(int finger, double splay, double clench) {
        double step = Math.max(0, Math.min(3, finger)) - 1.5;
        return step * 0.16 * Math.max(0.0, splay) * (1.0 - 0.7 * CinematicMath.smooth(clench));
    }

    public static double thumbPitch(double close) {
        return 0.06 + 0.56 * CinematicMath.smooth(close);
    }

    /**
     * The sign mirrors by arm parity, and yaw takes the opposite sign to roll on the same arm. A
     * negative odd arm gives -1 % 2 = -1, so it counts as the odd side.
     */
    public static double thumbYaw(int arm, double close) {
        return -(arm % 2 == 0 ? -1 : 1) * (0.08 + 0.56 * CinematicMath.smooth(close));
    }

    public static double thumbRoll(int arm, double close) {
        return (arm % 2 == 0 ? -1 : 1) * (0.05 + 0.62 * CinematicMath.smooth(close));
    }

    public static double angle(double from, double to, double phase) {
        // Shortest signed turn in (-pi, pi], so going from 350 degrees to 10 degrees turns +20
        // degrees and not -340.
        double d = Math.atan2(Math.sin(to - from), Math.cos(to - from));
        return from + d * CinematicMath.smooth(phase);
    }
}
