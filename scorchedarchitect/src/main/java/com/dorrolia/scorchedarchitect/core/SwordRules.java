package com.dorrolia.scorchedarchitect.core;

/**
 * Pure rules for the sword modes: vertical reach, height class, spin preview,
 * spin pass and the overlay verb.
 */
public final class SwordRules {

    /** Feet height below which a low cut connects. */
    public static final double LOW_FEET = 0.45;

    /** Feet height at or above which a high cut passes beneath the player. */
    public static final double HIGH_CLEAR = 3.5;

    /** Spin tick at which the low pass turns into the high pass. */
    public static final double SPIN_SPLIT = 23.0;

    public static final double SPIN_PREVIEW = 8.0;

    private SwordRules() {}

    /**
     * Whether the mode's vertical reach covers the player. A low cut misses raised
     * feet, a high cut misses a crouch or very high feet, and a spin is low before
     * its split and high after it. Modes without a vertical band always cover.
     */
    public static boolean vertical(int mode, double trackTick, double feetY, boolean crouching) {
        return switch (mode) {
            // A low cut connects only while the feet are below 0.45; crouching makes no
            // difference.
            case 7 -> feetY < LOW_FEET;
            // A high cut is avoided either by crouching or by having the feet at 3.5 or higher.
            case 8 -> !crouching && feetY < HIGH_CLEAR;
            // Before tick 23 the spin follows the low rule, and from tick 23 on it follows the
            // high rule.
            case 10 -> trackTick < SPIN_SPLIT
                ? feetY < LOW_FEET : (!crouching && feetY < HIGH_CLEAR);
            default -> true;
        };
    }

    /** Height class of a mode: 0 none, 1 low, 2 high. */
    public static int height(int mode, double trackTick) {
        return switch (mode) {
            case 7 -> 1;
            case 8 -> 2;
            case 10 -> trackTick < SPIN_SPLIT ? 1 : 2;
            default -> 0;
        };
    }

    /** Spin preview: 0 before tick 15, 1 until just past the spin's split, then -1. */
    public static int previewTurn(double trackTick) {
        if (trackTick < 15) return 0;
        // Unlike vertical and pass, the cutoff here adds SwordMotion.strikeBegin(10) to the split,
        // plus one more tick.
        return trackTick < SwordMotion.strikeBegin(10)
            + SPIN_SPLIT + 1.0 ? 1 : -1;
    }

    /** Which pass of a spin is under way: 1 from the split on, otherwise 0. */
    public static int pass(int mode, double trackTick) {
        // Only mode 10 has a second pass.
        return mode == 10 && trackTick >= SPIN_SPLIT ? 1 : 0;
    }

    /** The press that dodges a mode, named for the overlay verb. */
    public static String verb(int mode) {
        return switch (mode) {
            case 4 -> "sidestep or block";
            case 7 -> "jump";
            case 8 -> "crouch";
            case 9 -> "sidestep";
            // The order follows the spin: the low pass comes first and the high pass second.
            case 10 -> "jump, then crouch";
            default -> "dodge";
        };
    }
}
