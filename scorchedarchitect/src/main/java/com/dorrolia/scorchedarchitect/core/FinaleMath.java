/*
 * Maps a finale age in ticks to timeline flags and motion values through pure functions of age, so
 * every caller computes the same frame from the same tick. Most effects multiply a rising fade by
 * one minus a later fade. Because fade divides by the window length, its two bounds must differ.
 * Fragment timing is staggered by piece index.
 */
package com.dorrolia.scorchedarchitect.core;

/** Deterministic finale timeline and motion formulas. */
public final class FinaleMath {
    public static final int DURATION = 640;
    public static final int ROAR = 24;
    public static final int NOVA_START = 80;
    public static final int WHITE_AT = 144;
    public static final int REGROUP = 192;
    public static final int RAYS_END = 204;
    public static final int FALL_START = 242;
    public static final int FALL_END = 274;
    public static final int REVEAL = 220;
    public static final int REVEAL_END = 276;
    public static final int AFTERMATH_START = 220;

    private FinaleMath() {}

    public static double unit(double value) { return Math.max(0.0, Math.min(1.0, value)); }
    public static double fade(double a, double b, double age) {
        return CinematicMath.smooth((age - a) / (b - a));
    }
    public static double white(double age) {
        return fade(96, WHITE_AT, age) * (1.0 - fade(REVEAL, REVEAL_END, age));
    }
    public static double novaRadius(double age) {
        if (age < NOVA_START || age >= RAYS_END) return 0.0;
        // t reaches 1 at WHITE_AT. The radius therefore grows quadratically from 1.5 to 127.5 over
        // ticks 80 to 144, then holds until RAYS_END.
        double t = unit((age - NOVA_START) / (WHITE_AT - NOVA_START));
        return 1.5 + 126.0 * t * t;
    }
    public static double novaOpacity(double age) {
        return age < NOVA_START ? 0.0 : 0.88 * (1.0 - fade(WHITE_AT, RAYS_END, age));
    }
    public static double distortion(double age) {
        return fade(ROAR + 20, NOVA_START, age) * (1.0 - fade(REVEAL, REVEAL_END, age));
    }
    public static double rays(double age) {
        return fade(NOVA_START - 72, NOVA_START - 25, age) * (1.0 - fade(189, RAYS_END, age));
    }
    public static double fall(double age) {
        double q = unit((age - FALL_START) / (FALL_END - FALL_START));
        return q * q;
    }
    /**
     * Releases stagger over seven 1.8-tick slots; for example, piece 9 releases at 242 + 2 × 1.8 =
     * 245.6.
     */
    public static double fragmentRelease(int piece) { return FALL_START + (piece % 7) * 1.8; }
    /**
     * Durations range from 26 to 34 ticks; piece 9 takes 26 + 4 × 2 = 34.
     */
    public static double fragmentDuration(int piece) { return 26 + (piece % 5) * 2; }
    public static double fragmentTravel(int piece, double age) {
        return unit((age - fragmentRelease(piece)) / fragmentDuration(piece));
    }
    public static double fragmentFall(int piece, double age) {
        double q = fragmentTravel(piece, age);
        return q * q;
    }
    public static double sectionFall(String role, double age) {
        double delay = switch (role) {
            // A negative delay makes this section fall 4 ticks ahead of the shared curve, since
            // fall then sees age + 4.
            case "lower_ribs" -> -4.0;
            case "spire_mesh" -> 6.0;
            default -> 0.0;
        };
        return fall(age - delay);
    }
    /** Subtle landing reaction. */
    public static double impactLift(double age) {
        // 274 equals FALL_END, so the lift starts as the fall lands. It is a 16-tick sine pulse
        // damped by exp(-t/8); at t = 8 it gives 0.34 × e⁻¹ ≈ 0.125.
        double t = age - 274.0;
        if (t <= 0.0 || t >= 16.0) return 0.0;
        return 0.34 * Math.sin(Math.PI * t / 16.0) * Math.exp(-t / 8.0);
    }
    public static double impactRoll(double age) {
        double t = age - 274.0;
        if (t <= 0.0 || t >= 24.0) return 0.0;
        return 0.028 * Math.sin(t * 0.58) * Math.pow(1.0 - t / 24.0, 2.0);
    }
    public static double shriekLook(double age) {
        return fade(4, 22, age) * (1.0 - fade(FALL_START, FALL_END, age));
    }
    public static boolean silent(double age) { return age < REVEAL; }
    public static boolean whitePlateau(double age) { return age >= WHITE_AT && age < REVEAL; }
}
