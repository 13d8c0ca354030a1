/*
 * Lists the cinematic kinds and sorts them into groups through predicates. The attunement and star
 * groups use ordinal ranges, so declaration order matters. tableau() combines the groups, forPhase
 * maps a Phase to its kind, and safe turns a stored ordinal back into a kind.
 */
package com.dorrolia.scorchedarchitect.core;

public enum CinematicKind {
    DUAL_SMASH, HAND_CRUSH, RETALIATION, PHASE, ASSEMBLY, REQUIEM,
    HORIZON_SNARE, PORTAL_RETURN, PHASE_TWO, PHASE_THREE, PHASE_FOUR, PHASE_FIVE,
    SWORD_IMPALE, PORTAL_ARRIVAL, ARENA_ARRIVAL, CORE_AWAKENING, CROWN,
    STAR_ONE, STAR_TWO, STAR_THREE, STAR_FOUR, STAR_FIVE, STARS_COMPLETE,
    RITUAL_HANDHELD, RITUAL_SCORCHED, RITUAL_SEAL, GROUND_ARRIVAL, RESTORATION, RIFT_HOME, JOURNAL_HOME,
    SOLAR_PARTY, ENRAGE, FIRST_LEAP,
    ATTUNEMENT_RITE, ATTUNEMENT_FORGE, ATTUNEMENT_ORRERY;

    /** True for the three attunement kinds. */
    public boolean attunement() {
        // The range only holds while ATTUNEMENT_RITE through ATTUNEMENT_ORRERY stay contiguous; a
        // constant inserted between them would count as an attunement.
        return ordinal() >= ATTUNEMENT_RITE.ordinal() && ordinal() <= ATTUNEMENT_ORRERY.ordinal();
    }

    /**
     * Six kinds, STAR_ONE through STAR_FIVE plus STARS_COMPLETE, again relying on contiguous
     * declaration.
     */
    public boolean star() { return ordinal() >= STAR_ONE.ordinal() && ordinal() <= STARS_COMPLETE.ordinal(); }
    public boolean glimpse() { return this == ENRAGE || this == FIRST_LEAP; }
    public boolean returning() { return this == RIFT_HOME || this == JOURNAL_HOME; }
    public boolean itemRitual() { return this == RITUAL_HANDHELD || this == RITUAL_SCORCHED || this == RITUAL_SEAL; }
    public boolean ritual() { return itemRitual() || this == GROUND_ARRIVAL || this == SOLAR_PARTY || returning(); }

    /** Kinds that render as a fixed tableau. */
    public boolean tableau() {
        // Only DUAL_SMASH, HAND_CRUSH, RETALIATION, HORIZON_SNARE, PORTAL_RETURN, SWORD_IMPALE,
        // ENRAGE and FIRST_LEAP are left out; the phaseNumber term adds PHASE_TWO to PHASE_FIVE.
        return attunement() || this == RESTORATION || ritual() || star() || this == CROWN || this == CORE_AWAKENING
                || this == ARENA_ARRIVAL || this == PORTAL_ARRIVAL || this == ASSEMBLY || this == REQUIEM || this == PHASE || phaseNumber() > 0;
    }

    /** Zero for kinds without a phase; otherwise the phase number. */
    public int phaseNumber() {
        return switch (this) {
            // ASSEMBLY counts as phase one, while the generic PHASE kind yields zero.
            case ASSEMBLY -> 1;
            case PHASE_TWO -> 2;
            case PHASE_THREE -> 3;
            case PHASE_FOUR -> 4;
            case PHASE_FIVE -> 5;
            default -> 0;
        };
    }

    public static CinematicKind forPhase(Phase phase) {
        return switch (phase) {
            case CORE_EXPOSED -> CORE_AWAKENING;
            case INTRO -> ASSEMBLY;
            case FRACTURE_TRANSITION -> PHASE_TWO;
            case THERMAL_INVERSION -> PHASE_THREE;
            case UNRAVELING_TRANSITION -> PHASE_FOUR;
            case DESPERATION_TRANSITION -> PHASE_FIVE;
            default -> PHASE;
        };
    }

    public static CinematicKind safe(int ordinal) {
        // Out-of-range input such as -1 or values().length gives null instead of throwing.
        return ordinal >= 0 && ordinal < values().length ? values()[ordinal] : null;
    }
}
