package com.dorrolia.scorchedarchitect.core;

import static com.dorrolia.scorchedarchitect.core.Attack.*;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The fixed sword combos: each opener has two combos, and every link after the
 * opener runs with a shared windup.
 */
public final class SwordCombo {

    /** Windup ticks of every link after the opener. */
    public static final int LINK_WINDUP = 12;

    /** Extra recovery ticks after the final cut of a combo. */
    public static final int FINAL_OPENING_BONUS = 10;

    /**
     * The longest combo has four cuts, and the enraged follow-up in plan() adds one more, giving
     * five.
     */
    public static final int MAX_CUTS = 5;

    /**
     * Every pair of consecutive modes for {@code hand} that any combo, including
     * its follow-up cut, can produce.
     */
    public static Set<List<Integer>> adjacentModes(int hand) {
        var out = new HashSet<List<Integer>>();
        // Each combo is walked with its follow-up cut appended, so the pair from its last cut into
        // that follow-up is included.
        for (var variants : COMBOS) for (var c : variants) {
            var seq = Arrays.copyOf(c, c.length + 1);
            seq[seq.length - 1] = extra(c[c.length - 1]);
            for (int i = 1; i < seq.length; i++) {
                // Skips a NONE follow-up, so a combo whose last cut has no extra adds only its own
                // pairs.
                if (seq[i] == Attack.NONE) continue;
                // Pairs are ordered (previous, next) and compared by value, so the set holds each
                // transition once.
                out.add(List.of(SwordAction.forHand(seq[i - 1], hand), SwordAction.forHand(seq[i], hand)));
            }
        }
        return out;
    }

    private SwordCombo() {}

    /** Active ticks of a link for the given mode. */
    public static int linkActive(int mode) {
        return switch (mode) {
            case 5 -> 21;
            case 7, 8 -> 14;
            case 9 -> 15;
            case 10 -> 48;
            default -> 18;
        };
    }

    /** Active ticks of a link for an attack: the longer of its two hands' modes. */
    public static int linkActive(Attack a) {
        // Mode 10 gives 48 on either hand, so an attack with that mode on one hand gets 48
        // overall.
        return Math.max(linkActive(SwordAction.forHand(a, 0)), linkActive(SwordAction.forHand(a, 1)));
    }

    /** Follow-up cut appended after a combo ending with {@code last}, or NONE. */
    public static Attack extra(Attack last) {
        return switch (last) {
            case SWORD_LOW_SWEEP -> SWORD_HIGH_SWEEP;
            case SWORD_HIGH_SWEEP -> SWORD_LOW_SWEEP;
            case SWORD_THRUST -> SWORD_HIGH_SWEEP;
            case SOVEREIGN_CROSSCUT -> SWORD_THRUST;
            case SWORD_DOWNSTROKE -> SWORD_LOW_SWEEP;
            case SWORD_RISING_CUT -> SWORD_DOWNSTROKE;
            case SWORD_TWIN_SPIN -> SWORD_THRUST;
            default -> NONE;
        };
    }

    /** Two combos per opener, indexed by {@link #openerIndex}. */
    private static final Attack[][][] COMBOS = {
        {{SOVEREIGN_CROSSCUT, SWORD_LOW_SWEEP, SWORD_HIGH_SWEEP, SWORD_DOWNSTROKE},
         {SOVEREIGN_CROSSCUT, SWORD_RISING_CUT, SWORD_THRUST}},
        {{SWORD_THRUST, SWORD_RISING_CUT, SWORD_DOWNSTROKE},
         {SWORD_THRUST, SWORD_LOW_SWEEP, SWORD_HIGH_SWEEP}},
        {{SWORD_DOWNSTROKE, SWORD_RISING_CUT, SOVEREIGN_CROSSCUT, SWORD_LOW_SWEEP},
         {SWORD_DOWNSTROKE, SWORD_LOW_SWEEP, SWORD_TWIN_SPIN}},
        {{SWORD_LOW_SWEEP, SWORD_HIGH_SWEEP, SWORD_LOW_SWEEP, SWORD_THRUST},
         {SWORD_LOW_SWEEP, SWORD_TWIN_SPIN, SWORD_THRUST}},
        {{SWORD_HIGH_SWEEP, SWORD_LOW_SWEEP, SWORD_RISING_CUT, SWORD_DOWNSTROKE},
         {SWORD_HIGH_SWEEP, SWORD_RISING_CUT, SOVEREIGN_CROSSCUT}},
        {{SWORD_RISING_CUT, SWORD_DOWNSTROKE, SWORD_LOW_SWEEP, SWORD_HIGH_SWEEP},
         {SWORD_RISING_CUT, SWORD_HIGH_SWEEP, SWORD_THRUST}},
        {{SWORD_TWIN_SPIN, SWORD_RISING_CUT},
         {SWORD_TWIN_SPIN, SWORD_THRUST, SWORD_LOW_SWEEP}},
    };

    /** Index of an opener in COMBOS, or -1 when the attack opens no combo. */
    private static int openerIndex(Attack a) {
        // These indices must match the rows of COMBOS, and both combos in a row must begin with
        // that row's opener.
        return switch (a) {
            case SOVEREIGN_CROSSCUT -> 0;
            case SWORD_THRUST -> 1;
            case SWORD_DOWNSTROKE -> 2;
            case SWORD_LOW_SWEEP -> 3;
            case SWORD_HIGH_SWEEP -> 4;
            case SWORD_RISING_CUT -> 5;
            case SWORD_TWIN_SPIN -> 6;
            default -> -1;
        };
    }

    /**
     * Both xorshift-multiply steps are invertible, so distinct inputs always give distinct
     * outputs.
     */
    private static long mix(long x) { // splitmix64
        x = (x ^ (x >>> 30)) * 0xBF58476D1CE4E5B9L;
        x = (x ^ (x >>> 27)) * 0x94D049BB133111EBL;
        return x ^ (x >>> 31);
    }

    /** Which of the opener's two combos to use; always 0 without a seed. */
    public static int variant(long seed, int stage, int sequence) {
        // A zero seed always picks the first combo.
        if (seed == 0L) return 0;
        // The key sequence*8+stage+1 separates stages 0 to 7 within a sequence; for example,
        // sequence 2, stage 1 gives 18. floorMod keeps the result at 0 or 1 even when mix is
        // negative.
        return (int) Math.floorMod(mix(seed + 0x9E3779B97F4A7C15L * (sequence * 8L + stage + 1L)), 2L);
    }

    /**
     * The cuts to perform after {@code opener}, or null when the opener starts no
     * combo or the stage is 2 or later. When enraged, the follow-up cut is appended.
     */
    public static Attack[] plan(long seed, int stage, int sequence, Attack opener, boolean enraged) {
        int form = openerIndex(opener);
        // Only stages 0 and 1 get combos.
        if (form < 0 || stage >= 2) return null;
        var beats = COMBOS[form][variant(seed, stage, sequence)];
        // Returns a copy so that callers cannot change COMBOS.
        if (!enraged) return beats.clone();
        var more = extra(beats[beats.length - 1]);
        if (more == NONE) return beats.clone();
        // With the follow-up, the longest plan reaches MAX_CUTS.
        var out = Arrays.copyOf(beats, beats.length + 1);
        out[beats.length] = more;
        return out;
    }

    public static Timing openerTiming(Attack firstOpener, Timing base) {
        // The opener keeps the base windup, takes its active time from linkActive, and has no
        // recovery, since a link follows.
        return new Timing(base.windup(), linkActive(firstOpener), 0);
    }

    public static Timing linkTiming(Attack segmentOpener, Timing base, boolean finalCut) {
        // Every link opens after LINK_WINDUP; the final cut keeps its own active
        // time and recovers longer.
        if (finalCut) return new Timing(LINK_WINDUP, base.active(), base.recovery() + FINAL_OPENING_BONUS);
        // Links before the final cut have no recovery of their own.
        return new Timing(LINK_WINDUP, linkActive(segmentOpener), 0);
    }

    public static Attack[][] combosFor(Attack firstOpener) {
        int form = openerIndex(firstOpener);
        // The rows are copied so that COMBOS stays unchanged. An attack that opens no combo gets
        // an empty array.
        return form < 0 ? new Attack[0][] : new Attack[][]{COMBOS[form][0].clone(), COMBOS[form][1].clone()};
    }
}
