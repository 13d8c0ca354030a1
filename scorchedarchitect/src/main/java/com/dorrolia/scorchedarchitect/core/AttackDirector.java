/*
 * Chooses the boss's attacks from a Situation snapshot. allowed gates each attack by phase stage,
 * bits of the broken-part mask, party counts and camping flags, and hands reference-owned attacks
 * to ReferenceAttackMotion. select first tries a fixed order of forced beats keyed on the sequence
 * counter, then steps through a stage-dependent pool starting at the sequence offset. counter
 * gives a reactive pick from an AdaptivePressure observation, and restAfter gives the pause after
 * an attack.
 */
package com.dorrolia.scorchedarchitect.core;

/**
 * Chooses the boss's next attack from the current situation.
 */
public final class AttackDirector {
    private AttackDirector() {
    }

    /**
     * sequence is the beat counter that drives every rotation in select; brokenMask is tested
     * against the bit groups 3 and 12.
     */
    public record Situation(int actors, int brokenMask, boolean groundedCamper,
            boolean airborne, boolean distant, int capturable, Phase phase,
            Attack previous, int sequence) {
    }

    /**
     * True within 7 blocks horizontally (49 = 7 squared) and between -2 and 3 vertically, and
     * never for a captive: dx = 5, dz = 5 gives 50, which is outside.
     */
    public static boolean closeToCore(double dx, double feetY, double dz,
            boolean captive) {
        return !captive && feetY >= -2 && feetY <= 3
                && dx * dx + dz * dz < 49;
    }

    public static boolean allowed(Attack a, Situation s) {
        // With no actors, nothing is allowed.
        if (a == Attack.NONE || s.actors() < 1) return false;
        /*
         * Retired attacks stay inert, and reference-owned attacks defer to
         * ReferenceAttackMotion.
         */
        if (ReferenceAttackMotion.retired(a)) return false;
        // For owned attacks only the stage and the broken mask matter; the other Situation fields
        // are ignored.
        if (ReferenceAttackMotion.owns(a))
            return ReferenceAttackMotion.legal(a, s.phase().stage(),
                    s.brokenMask());
        // Mask 12 covers bits 2 and 3 and mask 3 covers bits 0 and 1. "!= 12" means the two bits
        // are not both set, and "== 0" means neither is set.
        return switch (a) {
            case COLOSSUS_LEAP, SOLAR_COLLAPSE -> s.phase().stage() >= 1;
            case HORIZON_SWEEP -> (s.brokenMask() & 12) != 12;
            case HORIZON_SNARE -> s.phase().stage() >= 1 && s.capturable() > 0;
            case STARFALL, ECLIPSE_LANCE, RIFT_CROSS -> true;
            case SEARING_LANCE, SEISMIC_RING -> true;
            // Needs at least two actors, at least two capturable targets and neither bit of mask
            // 12.
            case DUAL_SMASH -> s.actors() >= 2 && s.capturable() >= 2
                    && (s.brokenMask() & 12) == 0 && s.capturable() > 0;
            case HAND_CRUSH, GRAVITIC_GRASP -> (s.brokenMask() & 12) != 12
                    && s.capturable() > 0;
            case DYSON_SHELL -> s.phase().stage() >= 1;
            case FURNACE_PURGE -> s.groundedCamper();
            // Sword attacks stop at stage 2, or once both bits of mask 3 are set.
            case SOVEREIGN_CROSSCUT, SWORD_THRUST, SWORD_DOWNSTROKE,
                    SWORD_LOW_SWEEP, SWORD_HIGH_SWEEP, SWORD_RISING_CUT,
                    SWORD_TWIN_SPIN ->
                    s.phase().stage() < 2 && (s.brokenMask() & 3) != 3;
            case INVERSION_PROTOCOL -> s.phase().stage() >= 2;
            case CATACLYSM_DASH -> s.phase().stage() == 4;
            case RUNE_RECKONING, FRACTURE_TRIAL -> true;
            case EXTINCTION_SPIRAL, WORLD_BREAKER -> s.phase().stage() == 4;
            // Fire Storm is tied to a single phase value, not to a stage number.
            case FIRE_STORM -> s.phase() == Phase.CORE_EXPOSED;
            default -> true;
        };
    }

    /**
     * Forced beats win in order: the stage-4 dash on even beats, the furnace purge for campers on
     * even beats, then sword beats before stage 2 when sequence % 4 == 2. The sword beat cycles
     * with sequence / 4, so sequence 2 gives SWORD_THRUST, 6 gives SOVEREIGN_CROSSCUT and 10 gives
     * SWORD_DOWNSTROKE.
     */
    public static Attack select(Situation s) {
        if (s.actors() <= 0)
            return Attack.NONE;
        // At stage 4 every other beat is a Cataclysm Dash.
        if (s.phase().stage() == 4
                && s.previous() != Attack.CATACLYSM_DASH
                && s.sequence() % 2 == 0)
            return Attack.CATACLYSM_DASH;
        if (s.groundedCamper()
                && s.previous() != Attack.FURNACE_PURGE
                && s.sequence() % 2 == 0)
            return Attack.FURNACE_PURGE;
        // Before stage 2, sword attacks rotate in on every fourth beat.
        if (s.phase().stage() < 2
                && s.previous() != Attack.SOVEREIGN_CROSSCUT
                && s.sequence() % 4 == 2
                && allowed(Attack.SOVEREIGN_CROSSCUT, s))
            return new Attack[] { Attack.SWORD_THRUST,
                    Attack.SOVEREIGN_CROSSCUT, Attack.SWORD_DOWNSTROKE }[
                    Math.floorMod(s.sequence() / 4, 3)];
        // Dual Smash comes on beats 1, 7, 13 and so on, and only when allowed.
        if (s.sequence() % 6 == 1
                && s.previous() != Attack.DUAL_SMASH
                && allowed(Attack.DUAL_SMASH, s))
            return Attack.DUAL_SMASH;
        // The airborne and distant beats return their attack without consulting allowed, unlike
        // the dual smash beat.
        if (s.airborne() && s.sequence() % 3 == 0
                && s.previous() != Attack.ECLIPSE_LANCE)
            return Attack.ECLIPSE_LANCE;
        if (s.distant() && s.sequence() % 4 == 1
                && s.previous() != Attack.STARFALL)
            return Attack.STARFALL;
        // Three pools: stage 4, stages 2 to 3, and stages 0 to 1.
        Attack[] pool = s.phase().stage() == 4
                ? new Attack[] { Attack.EXTINCTION_SPIRAL,
                        Attack.ECLIPSE_LANCE, Attack.HORIZON_SNARE,
                        Attack.STARFALL, Attack.WORLD_BREAKER, Attack.RIFT_CROSS,
                        Attack.ASHEN_VOLLEY, Attack.HELLFIRE_SALVO,
                        Attack.CINDER_SPIRAL, Attack.CATACLYSM_DASH,
                        Attack.RUNE_RECKONING, Attack.FRACTURE_TRIAL,
                        Attack.COLOSSUS_LEAP, Attack.SOLAR_COLLAPSE }
                : s.phase().stage() >= 2
                        ? new Attack[] { Attack.INVERSION_PROTOCOL,
                                Attack.RIFT_CROSS, Attack.DUAL_SMASH,
                                Attack.STARFALL, Attack.DYSON_SHELL,
                                Attack.ECLIPSE_LANCE, Attack.HAND_CRUSH,
                                Attack.HORIZON_SNARE, Attack.ASHEN_VOLLEY,
                                Attack.HELLFIRE_SALVO, Attack.CINDER_SPIRAL,
                                Attack.CATACLYSM_DASH, Attack.RUNE_RECKONING,
                                Attack.FRACTURE_TRIAL, Attack.COLOSSUS_LEAP,
                                Attack.HORIZON_SWEEP, Attack.SOLAR_COLLAPSE }
                        : new Attack[] { Attack.SEARING_LANCE,
                                Attack.DUAL_SMASH, Attack.SEISMIC_RING,
                                Attack.STARFALL, Attack.HAND_CRUSH,
                                Attack.RIFT_CROSS, Attack.ECLIPSE_LANCE,
                                Attack.ASHEN_VOLLEY, Attack.HELLFIRE_SALVO,
                                Attack.CINDER_SPIRAL,
                                Attack.SOVEREIGN_CROSSCUT,
                                Attack.SWORD_THRUST,
                                Attack.SWORD_DOWNSTROKE,
                                Attack.RUNE_RECKONING, Attack.FRACTURE_TRIAL,
                                Attack.HORIZON_SWEEP,
                                Attack.SWORD_LOW_SWEEP,
                                Attack.SWORD_HIGH_SWEEP,
                                Attack.SWORD_RISING_CUT,
                                Attack.SWORD_TWIN_SPIN };
        // Starts at sequence mod pool length and walks forward with wraparound: a stage-0 pool of
        // 20 at sequence 23 starts at STARFALL, and moves to HAND_CRUSH if STARFALL was the
        // previous attack.
        for (int i = 0; i < pool.length; i++) {
            Attack a = pool[Math.floorMod(s.sequence() + i, pool.length)];
            if (a != s.previous() && allowed(a, s))
                return a;
        }
        // Reached only when no pool entry qualifies; it alternates the two lances-and-crosses
        // without checking allowed.
        return s.previous() == Attack.ECLIPSE_LANCE
                ? Attack.RIFT_CROSS
                : Attack.ECLIPSE_LANCE;
    }

    /**
     * Picks an attack that answers how the party has been playing, or NONE if
     * no allowed counter applies.
     */
    public static Attack counter(Situation s, AdaptivePressure.Observation o) {
        // A null observation or an empty party yields NONE.
        if (s.actors() < 1 || o == null)
            return Attack.NONE;
        int stage = s.phase().stage();
        // Only the first matching condition picks a candidate. The distant case needs at least
        // half the observed actors ranged: with 3 actors, 2 ranged passes (4 >= 3) and 1 does not.
        // max(1, …) stops zero actors from passing with zero ranged.
        Attack a = Attack.NONE;
        if (s.distant()
                && o.ranged() * 2 >= Math.max(1, o.actors()))
            a = stage >= 1 ? Attack.COLOSSUS_LEAP : Attack.STARFALL;
        else if (s.airborne())
            a = Attack.ECLIPSE_LANCE;
        else if (s.groundedCamper())
            a = Attack.FURNACE_PURGE;
        else if (o.clustered() >= 2)
            a = stage >= 1 ? Attack.HORIZON_SWEEP : Attack.SEISMIC_RING;
        else if (o.stationary() > 0)
            a = Attack.STARFALL;
        // A rejected candidate gives NONE; lower-priority conditions are not tried.
        return a != Attack.NONE && a != s.previous() && allowed(a, s)
                ? a : Attack.NONE;
    }

    /**
     * Desperate is treated as stage 4 and calm as stage 0, matching Attack.timing.
     */
    public static int restAfter(Attack attack, boolean desperate) {
        return restAfter(attack, desperate ? 4 : 0);
    }

    public static int restAfter(Attack attack, int stage) {
        // Cataclysm Dash gets no rest, so it chains straight into the next beat; every other
        // attack rests for the stage's PressureRamp value.
        return attack == Attack.CATACLYSM_DASH ? 0 : PressureRamp.restAfter(stage);
    }
}
