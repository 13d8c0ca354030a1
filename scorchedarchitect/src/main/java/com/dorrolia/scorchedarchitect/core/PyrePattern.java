/*
 * Holds the tick timing, seal bookkeeping and hit tests for the Pyre trials as stateless static
 * functions over int kind codes. impact gives the tick each strike lands and strikes gives how
 * many strikes a kind has. duration combines them into a trial length, which the schedulers
 * nextTrialSlot and nextTrial compare with the available ticks plus RECOVERY_TICKS. Trials are
 * addressed three ways: by kind code, by a slot 0 to 2 with a first or tempered layer, and by a
 * seal index 0 to 5. trial, sealKind and sealIndex convert between these forms, and the remaining
 * methods map ticks and player coordinates to offsets and contact tests.
 */
package com.dorrolia.scorchedarchitect.core;

import java.util.SplittableRandom;

/**
 * Pure collision and timing rules for the Pyre trials.
 */
public final class PyrePattern {
    public static final int JUMP = 0;
    public static final int DOUBLE_JUMP = 1;
    public static final int WARD = 2;
    public static final int CUTS = 3;
    public static final int EMBERS = 4;
    public static final int JUMP_CROUCH = 5;
    public static final int FRAGMENTS = 6;
    public static final int BUTTONS = 7;
    public static final int COMBAT = 8;

    /**
     * Ticks of rest that must remain after a trial's duration before either scheduler will pick
     * it.
     */
    public static final int RECOVERY_TICKS = 60;
    public static final int SEAL_COUNT = 6;
    public static final double CUT_HALF_WIDTH = 1.15D;
    public static final double CUT_LENGTH = 6.0D;
    public static final double EMBER_RADIUS = 2.6D;
    public static final double DODGE_RADIUS = 5.6D;
    public static final double SWEEP_REACH = 6.4D;
    /** Ticks on either side of a sweep impact during which contact counts. */
    public static final int SWEEP_HALF_TICKS = 12;

    private PyrePattern() {
    }

    public static int localCheck(int age) {
        return JUMP_CROUCH;
    }

    /**
     * Tick at which a strike lands, counted from the trial start. Kinds without a branch, such as
     * JUMP and DOUBLE_JUMP, use 42 + 30 per strike. EMBERS defers to bowClose, so its strike 2
     * lands at 70 + 170 + 35 = 275.
     */
    public static int impact(int kind, int strike) {
        final int duration;
        if (kind == WARD) {
            duration = 60;
        } else if (kind == CUTS) {
            duration = 45 + strike * 40;
        } else if (kind == EMBERS) {
            duration = bowClose(strike);
        } else if (kind == JUMP_CROUCH) {
            duration = 32 + strike * 26;
        } else if (kind == FRAGMENTS) {
            duration = 32 + strike * 35;
        } else if (kind == BUTTONS) {
            duration = 125;
        } else if (kind == COMBAT) {
            duration = 285;
        } else {
            duration = 42 + strike * 30;
        }
        return duration;
    }

    public static int strikes(int kind) {
        // JUMP_CROUCH has four strikes; FRAGMENTS, CUTS, EMBERS and DOUBLE_JUMP have three; every
        // other kind has one.
        return kind == JUMP_CROUCH ? 4 : (kind == FRAGMENTS || kind == CUTS || kind == EMBERS || kind == DOUBLE_JUMP) ? 3 : 1;
    }

    public static int duration(int kind) {
        // The last strike's impact plus 12 ticks of trailing margin; for CUTS that is 45 + 2 * 40
        // + 12 = 137.
        return impact(kind, strikes(kind) - 1) + 12;
    }

    /** True during one of the three precision beats of the 940-tick cycle. */
    public static boolean precision(int age) {
        // floorMod keeps negative ages in 0..939. With localCheck yielding JUMP_CROUCH, the
        // windows are beats 20 to 142, 158 to 295 and 311 to 598, all inclusive.
        int beat = Math.floorMod(age, 940);
        return (beat >= 20 && beat <= 20 + duration(localCheck(age)))
                || (beat >= 158 && beat <= 158 + duration(CUTS))
                || (beat >= 311 && beat <= 311 + duration(EMBERS));
    }

    public static double wardOffset(int strike) {
        // Strike 0 sits 4 to one side, strike 1 sits 4 to the other, and every other strike is
        // centred.
        return strike == 0 ? -4.0D : strike == 1 ? 4.0D : 0.0D;
    }

    /** The second pass mirrors the lateral offset. */
    public static double wardOffset(int strike, boolean second) {
        return wardOffset(strike) * (second ? -1 : 1);
    }

    public static double wardRadius(boolean second) { return second ? 1.9D : 2.3D; }

    public static int jumpClose(int strike) { return impact(JUMP, strike) + 8; }

    public static boolean jumpWindow(double elapsed, int strike) {
        // Inclusive window from 35 + 30 per strike up to 8 ticks after impact; strike 0 accepts
        // elapsed 35 to 50.
        return elapsed >= 35 + strike * 30 && elapsed <= jumpClose(strike);
    }

    public static int bowOpen(int shot) { return 70 + shot * 85; }
    public static int bowClose(int shot) { return bowOpen(shot) + 35; }

    public static boolean bowWindow(double age, int shot) {
        // Half-open window: shot 0 is live from age 70 up to but not including 105, and shots
        // outside 0 to 2 never are.
        return shot >= 0 && shot < 3 && age >= bowOpen(shot) && age < bowClose(shot);
    }

    public static CinematicMath.Point countersealOffset(double heading, double angleRoll, double rangeRoll, double heightRoll) {
        // Each roll is clamped to 0..1. The angle swings up to π/10 either side of heading,
        // distance runs from 6 to 8, and height runs from 0.30 to 1.10.
        double angle = heading + (Math.max(0.0D, Math.min(1.0D, angleRoll)) - 0.5D) * Math.PI / 5.0D;
        double distance = 6.0D + 2.0D * Math.max(0.0D, Math.min(1.0D, rangeRoll));
        return new CinematicMath.Point(Math.cos(angle) * distance,
                0.30D + 0.80D * Math.max(0.0D, Math.min(1.0D, heightRoll)),
                Math.sin(angle) * distance);
    }

    public static CinematicMath.Point countersealShotOffset(double heading, double angleRoll, double rangeRoll, double heightRoll) {
        // Wider spread than countersealOffset, with the same clamping of rolls: ±40 degrees about
        // heading, range 6 to 9, height 0.40 to 3.00.
        double angle = heading + (Math.max(0.0D, Math.min(1.0D, angleRoll)) - 0.5D) * Math.toRadians(80.0D);
        double range = 6.0D + 3.0D * Math.max(0.0D, Math.min(1.0D, rangeRoll));
        return new CinematicMath.Point(Math.cos(angle) * range, 0.40D + 2.60D * Math.max(0.0D, Math.min(1.0D, heightRoll)), Math.sin(angle) * range);
    }

    public static int activeWard(double age) {
        // Returns the first strike whose CUTS impact (45, 85, 125) has not yet passed, or -1 once
        // age exceeds 125.
        for (int i = 0; i < 3; i++) {
            if (age <= impact(CUTS, i)) return i;
        }
        return -1;
    }
    public static int trial(int slot, boolean second) {
        // Any slot other than 0 or 1 maps to the EMBERS/COMBAT pair.
        return slot == 0 ? (second ? FRAGMENTS : JUMP_CROUCH)
                : slot == 1 ? (second ? BUTTONS : CUTS) : (second ? COMBAT : EMBERS);
    }

    public static int completedSeals(int seals, int tempered) {
        // Packs seal indices: bits 0 to 2 mark slots done in either layer, and bits 3 to 5 are the
        // sealed slots shifted up by three. Seals 0b011 with tempered 0b100 give 0b111 | 0b011000
        // = 31.
        return ((seals | tempered) & 0x7) | ((seals & 0x7) << 3);
    }

    public static int sealIndex(int kind) {
        switch (kind) {
            case JUMP_CROUCH -> { return 0; }
            case CUTS -> { return 1; }
            case EMBERS -> { return 2; }
            case FRAGMENTS -> { return 3; }
            case BUTTONS -> { return 4; }
            case COMBAT -> { return 5; }
            default -> { return -1; }
        }
    }

    public static int sealKind(int index) {
        // Inverse of sealIndex: indices 0 to 2 are first-layer trials and 3 to 5 are tempered
        // ones, so 4 gives BUTTONS. Out-of-range indices give -1.
        return index < 0 || index >= SEAL_COUNT ? -1 : trial(index % 3, index >= 3);
    }

    public static String name(int kind) {
        switch (kind) {
            case CUTS -> { return "ORDERED WARDS"; }
            case EMBERS -> { return "MOVING COUNTERSPELL"; }
            case JUMP_CROUCH -> { return "JUMP / CROUCH"; }
            case FRAGMENTS -> { return "FALLING FRAGMENTS"; }
            case BUTTONS -> { return "RADIANT BUTTONS"; }
            case COMBAT -> { return "CINDER GUARD"; }
            default -> { return "PYRE"; }
        }
    }

    /** Four-strike masks with exactly two crouch strikes. */
    private static final int[] CROUCH_ORDERS = {3, 5, 6, 9, 10, 12};

    public static int crouchOrder(int choice) {
        // floorMod lets any int choose, negatives included; choice -1 picks 12, which crouches on
        // strikes 2 and 3.
        return CROUCH_ORDERS[Math.floorMod(choice, CROUCH_ORDERS.length)];
    }

    /** Tests bit {@code 1<<slot} of the order mask. */
    public static boolean crouch(int slot, int orderMask) { return (orderMask & (1 << slot)) != 0; }

    /**
     * The default mask 0b001010 crouches on strikes 1 and 3.
     */
    public static boolean crouch(int slot) { return crouch(slot, 0b001010); }

    public static double sweepOffset(double age, int strike) {
        // Linear sweep clamped to ±SWEEP_REACH. It sits at +6.4 twelve ticks before impact, 0 at
        // impact and -6.4 twelve ticks after, moving about 0.53 per tick.
        return SWEEP_REACH * Math.max(-1.0, Math.min(1.0, (impact(JUMP_CROUCH, strike) - age) / SWEEP_HALF_TICKS));
    }

    public static boolean sweepContact(double age, int strike, double forward) {
        int impact = impact(JUMP_CROUCH, strike);
        // Inside the ±12-tick window, contact needs forward to lie in the band the sweep crossed
        // during the last tick, padded by 0.30 on each side. For strike 0 (impact 32) at age 32,
        // that band is -0.30 to 0.83.
        return age >= impact - SWEEP_HALF_TICKS && age <= impact + SWEEP_HALF_TICKS
                && forward <= sweepOffset(age - 1.0D, strike) + 0.30D
                && forward >= sweepOffset(age, strike) - 0.30D;
    }

    public static CinematicMath.Point drift(double age, double heading) {
        // Sideways sway of ±3.2 with a period near 74 ticks, applied perpendicular to heading,
        // plus a vertical bob of ±1.4 with a period near 103 ticks.
        double across = Math.sin(age * 0.085D) * 3.2D;
        double up = Math.sin(age * 0.061D) * 1.4D;
        return new CinematicMath.Point(-Math.sin(heading) * across, up, Math.cos(heading) * across);
    }

    /**
     * Picks the next unsealed slot from the cursor, preferring first-layer
     * trials over tempered ones, that still fits in the available ticks.
     */
    public static int nextTrialSlot(int seals, int tempered, int cursor, int available) {
        // Layer 0 considers only slots whose tempered bit is clear and layer 1 only those where it
        // is set, so every unsealed untempered slot is tried first. With 150 ticks available, an
        // untempered slot 0 (JUMP_CROUCH, 122 + 60 = 182) is skipped.
        for (int layer = 0; layer < 2; layer++) {
            for (int i = 0; i < 3; i++) {
                int slot = Math.floorMod(cursor + i, 3);
                int bit = 1 << slot;
                boolean second = (tempered & bit) != 0;
                if ((seals & bit) == 0 && second == (layer == 1)
                        && duration(trial(slot, second)) + RECOVERY_TICKS <= available) {
                    return slot;
                }
            }
        }
        return -1;
    }

    /** All six trial ids in a reproducible attempt order. */
    public static int[] shuffledTrials(long seed) {
        int[] order = {0, 1, 2, 3, 4, 5};
        SplittableRandom random = new SplittableRandom(seed);
        // Fisher–Yates shuffle; seeding SplittableRandom makes the same seed give the same order.
        for (int i = order.length - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            int tmp = order[i];
            order[i] = order[j];
            order[j] = tmp;
        }
        return order;
    }

    public static boolean validOrder(int[] order) {
        if (order.length != SEAL_COUNT) return false;
        int seen = 0;
        for (int value : order) {
            // The seen bitmask rejects out-of-range and repeated ids, so a passing array sets
            // exactly bits 0 to 5 (0x3f).
            if (value < 0 || value >= SEAL_COUNT || (seen & (1 << value)) != 0) return false;
            seen |= 1 << value;
        }
        return seen == 0x3f;
    }

    /** First incomplete trial in the given order, from the cursor, that fits in the available ticks. */
    public static int nextTrial(int completed, int[] order, int cursor, int available) {
        // completed uses the completedSeals layout, one bit per seal index.
        if (!validOrder(order)) throw new IllegalArgumentException("Six unique trial ids required");
        for (int i = 0; i < SEAL_COUNT; i++) {
            // floorMod wraps the cursor, so the scan visits all six positions once, starting at
            // cursor, and returns -1 when no incomplete trial fits.
            int index = order[Math.floorMod(cursor + i, SEAL_COUNT)];
            if ((completed & (1 << index)) == 0 && duration(sealKind(index)) + RECOVERY_TICKS <= available) {
                return index;
            }
        }
        return -1;
    }

    public static boolean airborne(double height, boolean grounded) {
        // A height under 0.45 counts as not airborne even when grounded is false.
        return !grounded && height >= 0.45D;
    }

    public static double cutOffset(int strike) { return strike == 0 ? 0.0D : 4.5D; }

    public static double emberOffset(int strike) {
        // The first ember is centered; later ones fall to either side.
        return strike == 0 ? 0.0D : strike == 1 ? 4.5D : -4.5D;
    }

    public static boolean cutHit(double radial, double tangent, double y, int strike) {
        // Box test: y must lie in -0.25..5, radial within CUT_LENGTH, and tangent within 1.45 of
        // the strike offset. Strike 1 therefore hits for tangents 3.05 to 5.95.
        return y >= -0.25D && y <= 5.0D && Math.abs(radial) < CUT_LENGTH
                && Math.abs(tangent - cutOffset(strike)) < CUT_HALF_WIDTH + 0.30D;
    }

    public static double jumpStackHeight(double elapsed, int layer) {
        // Rises 0.19 per tick after tick 35, never below 0, and each layer stacks 0.42 higher;
        // elapsed 45 on layer 1 gives 1.9 + 0.42 = 2.32.
        return Math.max(0.0D, (elapsed - 35.0D) * 0.19D) + layer * 0.42D;
    }
}
