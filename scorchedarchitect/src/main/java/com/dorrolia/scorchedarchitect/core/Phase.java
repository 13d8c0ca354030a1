/*
 * Lists the encounter's phases in order, each with a duration in which a nonzero value marks a
 * timed transition or scene and zero marks an untimed phase. stage() maps combat phases and their
 * transitions to a broken-Star count from 0 to 4. forBroken and transitionFor turn that count back
 * into phases, and healthFloor turns it into a health limit.
 */
package com.dorrolia.scorchedarchitect.core;

public enum Phase {

    INTRO(440),
    CONSTRUCTION(0),
    THERMAL_INVERSION(130),
    INVERSION(0),
    DESPERATION_TRANSITION(160),
    DESPERATION(0),
    CURSE_BROKEN(640),
    COMPLETE(0),
    FRACTURE_TRANSITION(100),
    FRACTURE(0),
    UNRAVELING_TRANSITION(110),
    UNRAVELING(0),
    DORMANT(0),
    CORE_EXPOSED(0);

    public final int duration;

    Phase(int duration) {
        this.duration = duration;
    }

    /**
     * True only for CONSTRUCTION, FRACTURE, INVERSION, UNRAVELING, DESPERATION and CORE_EXPOSED,
     * because transitions have a stage but a nonzero duration.
     */
    public boolean combat() {
        return stage() >= 0 && duration == 0 && !finale();
    }

    public boolean finale() {
        return this == CURSE_BROKEN || this == COMPLETE;
    }

    /**
     * The broken-Star count this combat belongs to; -1 outside the gauge.
     */
    public int stage() {
        return switch (this) {
            case CONSTRUCTION -> 0;
            case FRACTURE, FRACTURE_TRANSITION -> 1;
            case INVERSION, THERMAL_INVERSION -> 2;
            case UNRAVELING, UNRAVELING_TRANSITION -> 3;
            case DESPERATION, DESPERATION_TRANSITION, CORE_EXPOSED -> 4;
            default -> -1;
        };
    }

    public static Phase forBroken(int broken) {
        // Counts are clamped to 0..4, so 7 gives DESPERATION and -2 gives CONSTRUCTION.
        return switch (Math.max(0, Math.min(4, broken))) {
            case 0 -> CONSTRUCTION;
            case 1 -> FRACTURE;
            case 2 -> INVERSION;
            case 3 -> UNRAVELING;
            default -> DESPERATION;
        };
    }

    public static Phase transitionFor(int broken) {
        // Clamped to 1..4, so 0 also yields FRACTURE_TRANSITION.
        return switch (Math.max(1, Math.min(4, broken))) {
            case 1 -> FRACTURE_TRANSITION;
            case 2 -> THERMAL_INVERSION;
            case 3 -> UNRAVELING_TRANSITION;
            default -> DESPERATION_TRANSITION;
        };
    }

    /**
     * The fraction of health a stage's combat may drain to.
     */
    public double healthFloor() {
        // Stage 4 and phases outside the gauge (stage -1) share the default of 0.0.
        return switch (stage()) {
            case 0 -> 0.75;
            case 1 -> 0.50;
            case 2 -> 0.30;
            case 3 -> 0.15;
            default -> 0.0;
        };
    }

    public static Phase safe(int ordinal) {
        // An ordinal out of range, such as 20, falls back to INTRO.
        return ordinal >= 0 && ordinal < values().length ? values()[ordinal] : INTRO;
    }
}
