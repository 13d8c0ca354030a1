package com.dorrolia.scorchedarchitect.core;

/**
 * Links between attacks: the follow-up is decided from the attack that just ended, the link count,
 * the stage and the sequence number.
 */
public final class AttackStrings {
    /** The shortest tell for a follow-up. */
    public static final int MIN_LINK_WINDUP = 18;

    /** A follow-up telegraphs faster than its parent. */
    public static final double LINK_WINDUP_SCALE = 0.62;

    /** The recovery of the last move in a string. */
    public static final int FINAL_OPENING = 40;
    /**
     * Added to a final move's own recovery when it has one; FINAL_OPENING is used when it has
     * none.
     */
    public static final int FINAL_OPENING_BONUS = 10;

    private AttackStrings() {}

    /** How many follow-ups a stage allows after the opening move. */
    public static int maxLinks(int stage) {
        return PressureRamp.maxLinks(stage);
    }

    /** Enrage allows one more link, up to three. */
    public static int maxLinks(int stage, boolean enraged) {
        int n = maxLinks(stage);
        // The cap of 3 applies only when enraged; the normal count passes through unchanged.
        return enraged ? Math.min(3, n + 1) : n;
    }

    /** Only blade and lance arcs string together. */
    public static boolean chainable(Attack a) {
        // follow filters its result through this list, so no other attack is ever returned as a
        // follow-up.
        return switch (a) {
            case SOVEREIGN_CROSSCUT, SWORD_THRUST, SWORD_DOWNSTROKE,
                SWORD_LOW_SWEEP, SWORD_HIGH_SWEEP, SWORD_RISING_CUT, SWORD_TWIN_SPIN,
                SEISMIC_RING, STARFALL, ECLIPSE_LANCE, SEARING_LANCE, ASHEN_VOLLEY, HELLFIRE_SALVO,
                HORIZON_SWEEP, COLOSSUS_LEAP -> true;
            default -> false;
        };
    }

    /** The move that follows {@code previous} at {@code link} (1-based), or NONE to hand control back. */
    public static Attack follow(Attack previous, int link, int stage, int sequence) {
        return follow(previous, link, stage, sequence, false);
    }

    public static Attack follow(Attack previous, int link, int stage, int sequence, boolean enraged) {
        // The enraged limit bounds every link, so anything beyond it, or a null previous, ends the
        // string.
        if (previous == null || link < 1 || link > maxLinks(stage, enraged)) return Attack.NONE;
        // Sequence parity decides only the second link after SOVEREIGN_CROSSCUT and ECLIPSE_LANCE.
        boolean odd = (sequence & 1) == 1;
        // The regular table covers only links up to the normal limit. The extra enraged link
        // always comes from press instead.
        Attack next = link > maxLinks(stage) ? Attack.NONE : switch (previous) {
            case SOVEREIGN_CROSSCUT -> link == 1 ? Attack.SWORD_DOWNSTROKE : odd ? Attack.SWORD_THRUST : Attack.NONE;
            case SWORD_THRUST -> link == 1 ? Attack.SOVEREIGN_CROSSCUT : Attack.NONE;
            case SWORD_DOWNSTROKE -> link == 1 ? Attack.SWORD_THRUST : Attack.NONE;
            case SWORD_LOW_SWEEP -> link == 1 ? Attack.SWORD_HIGH_SWEEP : Attack.NONE;
            case SWORD_HIGH_SWEEP -> link == 1 ? Attack.SWORD_DOWNSTROKE : Attack.NONE;
            case SWORD_RISING_CUT -> link == 1 ? Attack.SOVEREIGN_CROSSCUT : Attack.NONE;
            case SWORD_TWIN_SPIN -> link == 1 ? Attack.SWORD_THRUST : Attack.NONE;
            case SEISMIC_RING -> link == 1 ? Attack.STARFALL : Attack.NONE;
            case STARFALL -> link == 1 ? Attack.ECLIPSE_LANCE : Attack.NONE;
            case ECLIPSE_LANCE -> link == 1 ? Attack.ASHEN_VOLLEY : odd ? Attack.SEARING_LANCE : Attack.NONE;
            case SEARING_LANCE -> link == 1 ? Attack.SEISMIC_RING : Attack.NONE;
            case HELLFIRE_SALVO -> link == 1 ? Attack.ECLIPSE_LANCE : Attack.NONE;
            case HORIZON_SWEEP -> link == 1 ? Attack.SEISMIC_RING : Attack.NONE;
            case COLOSSUS_LEAP -> link == 1 ? Attack.HORIZON_SWEEP : Attack.NONE;
            case HAND_CRUSH, DUAL_SMASH -> link == 1 ? Attack.SEISMIC_RING : Attack.NONE;
            case FURNACE_PURGE, CATACLYSM_DASH -> link == 1 ? Attack.SEARING_LANCE : Attack.NONE;
            case EXTINCTION_SPIRAL -> link == 1 ? Attack.HELLFIRE_SALVO : Attack.NONE;
            default -> Attack.NONE;
        };
        // The press fallback applies only when the table gave nothing and the previous move is
        // itself chainable.
        if (next == Attack.NONE && (enraged || PressureRamp.presses(stage)) && chainable(previous)) next = press(previous);
        // This runs after the press fallback, so from stage 2 a main sword move ends the string
        // whichever path chose it.
        if (stage >= 2 && SwordAction.main(next)) return Attack.NONE;
        return chainable(next) ? next : Attack.NONE;
    }

    /** The follow-up used when the boss presses past the regular string. */
    public static Attack press(Attack previous) {
        return switch (previous) {
            case SOVEREIGN_CROSSCUT -> Attack.SWORD_THRUST;
            case SWORD_THRUST -> Attack.SOVEREIGN_CROSSCUT;
            case SWORD_DOWNSTROKE -> Attack.SWORD_THRUST;
            case SWORD_LOW_SWEEP -> Attack.SWORD_RISING_CUT;
            case SWORD_HIGH_SWEEP -> Attack.SWORD_LOW_SWEEP;
            case SWORD_RISING_CUT -> Attack.SWORD_HIGH_SWEEP;
            case SWORD_TWIN_SPIN -> Attack.SWORD_DOWNSTROKE;
            case SEISMIC_RING -> Attack.STARFALL;
            case STARFALL -> Attack.ECLIPSE_LANCE;
            case ECLIPSE_LANCE -> Attack.ASHEN_VOLLEY;
            case SEARING_LANCE -> Attack.SEISMIC_RING;
            case ASHEN_VOLLEY -> Attack.SEARING_LANCE;
            case HELLFIRE_SALVO -> Attack.ECLIPSE_LANCE;
            case HORIZON_SWEEP -> Attack.SEARING_LANCE;
            case COLOSSUS_LEAP -> Attack.SEISMIC_RING;
            default -> Attack.NONE;
        };
    }

    /** Follow-up timing: shorter, never zero, a stretched opening on the last move only. */
    public static Attack.Timing linkTiming(Attack.Timing base, boolean last) {
        return linkTiming(base, last, false);
    }

    public static Attack.Timing linkTiming(Attack.Timing base, boolean last, boolean enraged) {
        return linkTiming(base, last, enraged, 0);
    }

    /** Enrage and the stage shorten the wind-up, but never below {@link #MIN_LINK_WINDUP} ticks. */
    public static Attack.Timing linkTiming(Attack.Timing base, boolean last, boolean enraged, int stage) {
        // Enrage and the stage do not stack; the stronger cut wins. A wind-up of 50 becomes
        // ceil(31.0) = 31, or ceil(26.35) = 27 when enraged.
        double scale = LINK_WINDUP_SCALE * Math.min(enraged ? 0.85 : 1.0, PressureRamp.linkTellScale(stage));
        // The floor applies after scaling: a wind-up of 20 scales to 13 and is raised to 18.
        int windup = Math.max(MIN_LINK_WINDUP, (int) Math.ceil(base.windup() * scale));
        // Only the last link gets a recovery. A base recovery of 25 becomes 35, and 0 or less
        // becomes 40.
        int recovery = !last ? 0
            : base.recovery() <= 0 ? FINAL_OPENING
            : base.recovery() + FINAL_OPENING_BONUS;
        return new Attack.Timing(windup, base.active(), recovery);
    }

    /** Whether a move in this stage/sequence continues after {@code link}. */
    public static boolean continues(Attack previous, int link, int stage, int sequence) {
        return continues(previous, link, stage, sequence, false);
    }

    public static boolean continues(Attack previous, int link, int stage, int sequence, boolean enraged) {
        // This asks about the next link, so it applies the same stage, parity and enrage rules as
        // follow.
        return follow(previous, link + 1, stage, sequence, enraged) != Attack.NONE;
    }
}
