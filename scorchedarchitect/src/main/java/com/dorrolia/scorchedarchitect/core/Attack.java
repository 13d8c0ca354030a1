/*
 * Lists every boss attack with base windup, active and recovery durations. timing turns a base
 * windup into the actual telegraph length from party size and escalation stage, and never lets it
 * fall below a per-attack floor. recoveryTicks shortens most recoveries while desperate. clip
 * names the animation to play, and safe maps a stored index back to a constant.
 */
package com.dorrolia.scorchedarchitect.core;

import java.util.Locale;

/** Timing for all arena attacks. */
public enum Attack {
    /**
     * Ordinal 0, all zero durations; safe falls back to it and timing returns zeros for it.
     */
    NONE(0, 0, 0),
    DUAL_SMASH(28, 108, 64),
    DYSON_SHELL(40, 160, 64),
    GRAVITIC_GRASP(30, 85, 0),
    SEARING_LANCE(25, 12, 0),
    HAND_CRUSH(27, 108, 56),
    FURNACE_PURGE(50, 16, 60),
    SEISMIC_RING(28, 82, 52),
    RIFT_CROSS(60, 132, 36),
    STARFALL(34, 50, 0),
    ECLIPSE_LANCE(28, 18, 0),
    HORIZON_SNARE(32, 108, 0),
    EXTINCTION_SPIRAL(36, 126, 60),
    WORLD_BREAKER(50, 132, 72),
    ASHEN_VOLLEY(28, 72, 0),
    HELLFIRE_SALVO(28, 64, 0),
    CINDER_SPIRAL(36, 100, 56),
    SOVEREIGN_CROSSCUT(32, 60, 68),
    CATACLYSM_DASH(23, 10, 0),
    RUNE_RECKONING(60, 70, 64),
    FRACTURE_TRIAL(40, 44, 64),
    TERRAIN_RUPTURE(44, 144, 64),
    PILLAR_HURL(48, 152, 68),
    SWORD_THRUST(32, 78, 68),
    SWORD_DOWNSTROKE(32, 60, 68),
    INVERSION_PROTOCOL(64, 20, 56),
    /**
     * Its long durations are returned unchanged by timing at every party size and stage.
     */
    FIRE_STORM(240, 600, 0),
    EMBER_EDICT(70, 90, 52),
    STILLNESS_EDICT(70, 40, 60),
    ECLIPSE_LOCK(70, 180, 60),
    CINDER_TITHE(70, 300, 60),
    COLOSSUS_LEAP(36, 54, 56),
    HORIZON_SWEEP(30, 56, 50),
    SOLAR_COLLAPSE(44, 56, 60),
    SWORD_LOW_SWEEP(28, 34, 64),
    SWORD_HIGH_SWEEP(28, 34, 64),
    SWORD_RISING_CUT(30, 40, 64),
    SWORD_TWIN_SPIN(34, 64, 72),
    SOVEREIGNS_RECALL(42, 82, 36),
    FOUR_HAND_SIEGE(44, 120, 64),
    BURROWING_GAUNTLET(38, 96, 64),
    ORBITING_CINDERS(46, 112, 60),
    FURNACE_SWEEP(36, 66, 32),
    FORGED_CANNON(34, 42, 30),
    ECLIPSE_CONDUITS(60, 220, 56);

    /**
     * Base values before scaling; only windup is scaled by timing, while active is passed through
     * and recovery goes through recoveryTicks.
     */
    public final int windup;
    public final int active;
    public final int recovery;

    Attack(int windup, int active, int recovery) {
        this.windup = windup;
        this.active = active;
        this.recovery = recovery;
    }

    /**
     * These three attacks get a floor of 28 in timing unless an earlier check in the chain
     * matches, and they keep their full recovery when desperate.
     */
    public boolean cinematic() {
        return this == DUAL_SMASH || this == HAND_CRUSH
                || this == HORIZON_SNARE;
    }

    /** Animation clip name for this attack. */
    public String clip() {
        // Reference-owned attacks report the idle clip.
        if (ReferenceAttackMotion.owns(this)) return "idle";
        // Every constant except the two renamed ones maps to its lower-cased name, such as
        // DUAL_SMASH to "dual_smash".
        String s;
        switch (this) {
            case GRAVITIC_GRASP -> s = "grasp";
            case SEARING_LANCE -> s = "lance";
            default -> s = name().toLowerCase(Locale.ROOT);
        }
        return s;
    }

    /** Telegraph length for a clamped party size and escalation stage. */
    public Timing timing(int players, boolean desperate) {
        // Desperate is treated as stage 4, the threshold the stage overload uses, and calm as
        // stage 0.
        return timing(players, desperate ? 4 : 0);
    }

    public Timing timing(int players, int stage) {
        if (this == NONE) return new Timing(0, 0, 0);
        // Fire Storm keeps its fixed timing regardless of party size and stage.
        if (this == FIRE_STORM) return new Timing(windup, active, recovery);
        // speed grows by 0.045 per player beyond the first, for up to six players, plus
        // PressureRamp.tellSpeed(stage).
        boolean desperate = stage >= 4;
        // Windup speeds up with party size (clamped to 1..6) and stage.
        double speed = 1.0 + 0.045 * (Math.max(1, Math.min(players, 6)) - 1)
                + PressureRamp.tellSpeed(stage);
        // The first matching condition sets the floor, and the SkillCheckMath checks are tried
        // before any of the named attacks.
        int floor = SkillCheckMath.exclusive(this) ? 70
                : SkillCheckMath.grounded(this) ? 60
                : this == INVERSION_PROTOCOL ? 64
                : this == FIRE_STORM || this == FRACTURE_TRIAL ? 60
                : this == RUNE_RECKONING ? 60
                : this == FURNACE_PURGE ? 46
                : this == WORLD_BREAKER ? 60
                : cinematic() ? 28
                : this == CATACLYSM_DASH ? 24 : 32;
        // Overrides whatever the chain chose for these two attacks, even a 70 or 60 from the
        // SkillCheckMath checks.
        if (this == FRACTURE_TRIAL || this == SEISMIC_RING)
            floor = 54;
        // When desperate, only the five listed projectile-style attacks and the two finishers get
        // a lower floor; all others keep theirs.
        if (desperate)
            floor = switch (this) {
                case SEARING_LANCE, ECLIPSE_LANCE, ASHEN_VOLLEY, HELLFIRE_SALVO,
                     CINDER_SPIRAL -> 24;
                case EXTINCTION_SPIRAL -> 28;
                case WORLD_BREAKER -> 48;
                default -> floor;
            };
        // Rounded up: a windup of 40 at speed 1.09 gives ceil(36.7) = 37, and the floor wins if it
        // is larger.
        int tell = (int) Math.ceil(windup / speed);
        return new Timing(Math.max(floor, tell), active, recoveryTicks(desperate));
    }

    /** Recovery length, shortened for most attacks while desperate. */
    public int recoveryTicks(boolean desperate) {
        // The checks run in order. When desperate, the three fixed 12s and then the three fixed
        // 20s come first, and then the unchanged cases.
        if (desperate && (this == EXTINCTION_SPIRAL || this == WORLD_BREAKER
                || this == CINDER_SPIRAL))
            return 12;
        if (desperate && (this == RUNE_RECKONING || this == FRACTURE_TRIAL
                || this == CINDER_TITHE))
            return 20;
        if (!desperate || recovery == 0 || cinematic()
                || this == INVERSION_PROTOCOL
                || this == RUNE_RECKONING || this == FRACTURE_TRIAL)
            return recovery;
        // Otherwise recovery is cut to 68%, with a minimum of 38: SEISMIC_RING 52 gives
        // ceil(35.36) = 36, raised to 38, and FURNACE_PURGE 60 gives 41.
        return Math.max(this == CATACLYSM_DASH ? 28 : 38,
                (int) Math.ceil(recovery * 0.68));
    }

    /**
     * Any negative or too-large index gives NONE instead of throwing.
     */
    public static Attack safe(int i) {
        return i >= 0 && i < values().length ? values()[i] : NONE;
    }

    public record Timing(int windup, int active, int recovery) {
        public int total() {
            return windup + active + recovery;
        }
    }
}
