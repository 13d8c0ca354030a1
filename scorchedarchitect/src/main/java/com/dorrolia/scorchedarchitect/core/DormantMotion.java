/*
 * Decides when a dormant reactor's idle animation is held still and which clock drives it
 * otherwise; idleClock consults lifeless first, so both share the same 140 phase-age cutoff.
 */
package com.dorrolia.scorchedarchitect.core;

import java.util.List;

/**
 * Rules for holding a dormant reactor's idle animation still and resuming it after the intro.
 */
public final class DormantMotion {
    private DormantMotion() { }

    public static final List<String> IDLE_BONES = List.of(
            "reactor", "core_cage",
            "orbital_0", "orbital_1", "orbital_2", "orbital_3", "orbital_4",
            "orbital_5", "orbital_6", "orbital_7", "orbital_8", "orbital_9");

    /**
     * Retaliation overrides both the dormant and early-intro cases.
     */
    public static boolean lifeless(Phase phase, double phaseAge, boolean retaliating) {
        return !retaliating
                && (phase == Phase.DORMANT
                || phase == Phase.INTRO && phaseAge <= 140.0);
    }

    public static double idleClock(Phase phase, double phaseAge, boolean retaliating, double age) {
        if (lifeless(phase, phaseAge, retaliating)) return 0;
        // In the intro the clock restarts from zero after 140: phaseAge 150 gives 10. Any other
        // phase uses the full age.
        return phase == Phase.INTRO && !retaliating
                ? Math.max(0, phaseAge - 140.0)
                : age;
    }
}
