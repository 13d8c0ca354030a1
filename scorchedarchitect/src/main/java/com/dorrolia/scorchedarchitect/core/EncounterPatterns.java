/*
 * Picks the encounter's next attack from fixed per-stage rotations and answers small lookups about
 * attacks. Three tables hold five rows each, one per stage 0 to 4. A variant number chooses the
 * table, the clamped stage chooses the row, and select walks that row by the situation's sequence
 * plus a temperament rotation, swapping in a substitute when AttackDirector rejects the pick. The
 * accompaniment, fragment, pressure and seed functions are stateless lookups that callers combine
 * with the selected attack.
 */
package com.dorrolia.scorchedarchitect.core;

/**
 * Fixed attack phrases per stage, in three variants. Selection walks the active
 * phrase by sequence and falls back to a substitute attack when the chosen one
 * is not allowed in the current situation.
 */
public final class EncounterPatterns {
    private EncounterPatterns() {}

    /**
     * Default table (variant 0), with rows of 14, 14, 14, 12 and 16 attacks. select and seed wrap
     * indices by the row's own length, so rows may differ in size. In the stage 4 row
     * CATACLYSM_DASH sits at slots 0, 4, 8 and 12, the same as in the stage 4 rows of the other
     * two tables.
     */
    private static final Attack[][] PHRASES = {
        {Attack.SOVEREIGN_CROSSCUT, Attack.EMBER_EDICT, Attack.SWORD_LOW_SWEEP, Attack.FRACTURE_TRIAL, Attack.SWORD_THRUST, Attack.SOVEREIGNS_RECALL, Attack.RUNE_RECKONING, Attack.HAND_CRUSH, Attack.SWORD_HIGH_SWEEP, Attack.ECLIPSE_LOCK, Attack.SWORD_RISING_CUT, Attack.SEISMIC_RING, Attack.DUAL_SMASH, Attack.SWORD_DOWNSTROKE},
        {Attack.SWORD_LOW_SWEEP, Attack.EMBER_EDICT, Attack.SOVEREIGN_CROSSCUT, Attack.DYSON_SHELL, Attack.SWORD_RISING_CUT, Attack.SOVEREIGNS_RECALL, Attack.FRACTURE_TRIAL, Attack.GRAVITIC_GRASP, Attack.SWORD_HIGH_SWEEP, Attack.ECLIPSE_LOCK, Attack.SWORD_TWIN_SPIN, Attack.RUNE_RECKONING, Attack.HORIZON_SNARE, Attack.SWORD_THRUST},
        {Attack.INVERSION_PROTOCOL, Attack.TERRAIN_RUPTURE, Attack.FORGED_CANNON, Attack.FRACTURE_TRIAL, Attack.ECLIPSE_LANCE, Attack.FURNACE_SWEEP, Attack.EMBER_EDICT, Attack.HAND_CRUSH, Attack.ECLIPSE_LOCK, Attack.CINDER_TITHE, Attack.RUNE_RECKONING, Attack.PILLAR_HURL, Attack.RIFT_CROSS, Attack.CINDER_SPIRAL},
        {Attack.RIFT_CROSS, Attack.CINDER_TITHE, Attack.ECLIPSE_LOCK, Attack.PILLAR_HURL, Attack.RUNE_RECKONING, Attack.CINDER_SPIRAL, Attack.EMBER_EDICT, Attack.ECLIPSE_LANCE, Attack.FRACTURE_TRIAL, Attack.HORIZON_SNARE, Attack.INVERSION_PROTOCOL, Attack.DYSON_SHELL},
        {Attack.CATACLYSM_DASH, Attack.ECLIPSE_LANCE, Attack.ASHEN_VOLLEY, Attack.FRACTURE_TRIAL, Attack.CATACLYSM_DASH, Attack.EXTINCTION_SPIRAL, Attack.ECLIPSE_LANCE, Attack.HELLFIRE_SALVO, Attack.CATACLYSM_DASH, Attack.CINDER_TITHE, Attack.ECLIPSE_LANCE, Attack.WORLD_BREAKER, Attack.CATACLYSM_DASH, Attack.SEARING_LANCE, Attack.CINDER_SPIRAL, Attack.RUNE_RECKONING}
    };

    /**
     * Variant 1 table with the same stage layout; its rows hold 13, 14, 12, 12 and 16 attacks.
     */
    private static final Attack[][] COLOSSUS = {
        {Attack.SWORD_DOWNSTROKE,Attack.SEISMIC_RING,Attack.SWORD_LOW_SWEEP,Attack.HAND_CRUSH,Attack.SWORD_TWIN_SPIN,Attack.FRACTURE_TRIAL,Attack.SOVEREIGN_CROSSCUT,Attack.DUAL_SMASH,Attack.SWORD_RISING_CUT,Attack.TERRAIN_RUPTURE,Attack.SWORD_HIGH_SWEEP,Attack.EMBER_EDICT,Attack.SWORD_THRUST},
        {Attack.COLOSSUS_LEAP,Attack.SWORD_LOW_SWEEP,Attack.HAND_CRUSH,Attack.SWORD_TWIN_SPIN,Attack.SEISMIC_RING,Attack.SWORD_RISING_CUT,Attack.SOLAR_COLLAPSE,Attack.SOVEREIGN_CROSSCUT,Attack.HORIZON_SWEEP,Attack.SWORD_HIGH_SWEEP,Attack.EMBER_EDICT,Attack.SWORD_DOWNSTROKE,Attack.SOVEREIGNS_RECALL,Attack.HORIZON_SNARE},
        {Attack.COLOSSUS_LEAP,Attack.HAND_CRUSH,Attack.HORIZON_SWEEP,Attack.SEISMIC_RING,Attack.SOLAR_COLLAPSE,Attack.TERRAIN_RUPTURE,Attack.FRACTURE_TRIAL,Attack.PILLAR_HURL,Attack.DYSON_SHELL,Attack.HORIZON_SNARE,Attack.EMBER_EDICT,Attack.RIFT_CROSS},
        {Attack.COLOSSUS_LEAP,Attack.HORIZON_SWEEP,Attack.HAND_CRUSH,Attack.SEISMIC_RING,Attack.SOLAR_COLLAPSE,Attack.PILLAR_HURL,Attack.FRACTURE_TRIAL,Attack.DYSON_SHELL,Attack.HORIZON_SNARE,Attack.EMBER_EDICT,Attack.RIFT_CROSS,Attack.TERRAIN_RUPTURE},
        {Attack.CATACLYSM_DASH,Attack.COLOSSUS_LEAP,Attack.ECLIPSE_LANCE,Attack.FRACTURE_TRIAL,Attack.CATACLYSM_DASH,Attack.SOLAR_COLLAPSE,Attack.HELLFIRE_SALVO,Attack.WORLD_BREAKER,Attack.CATACLYSM_DASH,Attack.CINDER_TITHE,Attack.EXTINCTION_SPIRAL,Attack.ASHEN_VOLLEY,Attack.CATACLYSM_DASH,Attack.SEARING_LANCE,Attack.RUNE_RECKONING,Attack.STARFALL}
    };

    /**
     * Variant 2 table; its rows hold 14, 13, 14, 13 and 16 attacks.
     */
    private static final Attack[][] ECLIPSE = {
        {Attack.SWORD_THRUST,Attack.ORBITING_CINDERS,Attack.ECLIPSE_LANCE,Attack.SWORD_HIGH_SWEEP,Attack.STARFALL,Attack.SWORD_RISING_CUT,Attack.ASHEN_VOLLEY,Attack.SOVEREIGN_CROSSCUT,Attack.ECLIPSE_LOCK,Attack.SWORD_LOW_SWEEP,Attack.HELLFIRE_SALVO,Attack.SWORD_DOWNSTROKE,Attack.RIFT_CROSS,Attack.SWORD_TWIN_SPIN},
        {Attack.SWORD_RISING_CUT,Attack.SOLAR_COLLAPSE,Attack.SWORD_LOW_SWEEP,Attack.ECLIPSE_LANCE,Attack.SWORD_HIGH_SWEEP,Attack.STARFALL,Attack.SWORD_THRUST,Attack.COLOSSUS_LEAP,Attack.SWORD_DOWNSTROKE,Attack.ECLIPSE_LOCK,Attack.SOVEREIGN_CROSSCUT,Attack.ASHEN_VOLLEY,Attack.RUNE_RECKONING},
        {Attack.ECLIPSE_LANCE,Attack.SOLAR_COLLAPSE,Attack.FURNACE_SWEEP,Attack.STARFALL,Attack.ORBITING_CINDERS,Attack.CINDER_SPIRAL,Attack.HORIZON_SWEEP,Attack.ASHEN_VOLLEY,Attack.COLOSSUS_LEAP,Attack.ECLIPSE_LOCK,Attack.HELLFIRE_SALVO,Attack.INVERSION_PROTOCOL,Attack.RIFT_CROSS,Attack.CINDER_TITHE},
        {Attack.SOLAR_COLLAPSE,Attack.ECLIPSE_LANCE,Attack.STARFALL,Attack.ORBITING_CINDERS,Attack.CINDER_SPIRAL,Attack.COLOSSUS_LEAP,Attack.HELLFIRE_SALVO,Attack.RUNE_RECKONING,Attack.ASHEN_VOLLEY,Attack.HORIZON_SWEEP,Attack.INVERSION_PROTOCOL,Attack.ECLIPSE_LOCK,Attack.RIFT_CROSS},
        {Attack.CATACLYSM_DASH,Attack.SOLAR_COLLAPSE,Attack.ASHEN_VOLLEY,Attack.RUNE_RECKONING,Attack.CATACLYSM_DASH,Attack.ECLIPSE_LANCE,Attack.COLOSSUS_LEAP,Attack.EXTINCTION_SPIRAL,Attack.CATACLYSM_DASH,Attack.HELLFIRE_SALVO,Attack.WORLD_BREAKER,Attack.FRACTURE_TRIAL,Attack.CATACLYSM_DASH,Attack.CINDER_SPIRAL,Attack.STARFALL,Attack.CINDER_TITHE}
    };

    /**
     * Clamps out-of-range stages to the nearest row: -2 gives 0 and 7 gives 4.
     */
    private static int stage(int v) { return Math.max(0, Math.min(4, v)); }

    public static Attack[] phrase(int stage, int variant) {
        int i = stage(stage);
        // floorMod maps every int onto a table, negatives included: variant 4 gives 1 (COLOSSUS)
        // and -1 gives 2 (ECLIPSE).
        Attack[][] options = Math.floorMod(variant, 3) == 1 ? COLOSSUS : Math.floorMod(variant, 3) == 2 ? ECLIPSE : PHRASES;
        // Returns a copy of the row, so callers cannot reorder the shared static table.
        return options[i].clone();
    }

    public static Attack select(AttackDirector.Situation situation) {
        return select(situation, EncounterTemperament.DEFAULT);
    }

    public static Attack select(AttackDirector.Situation situation, EncounterTemperament temperament) {
        // A situation with fewer than one actor yields NONE before any table lookup.
        if (situation.actors() < 1) return Attack.NONE;
        int stage = stage(situation.phase().stage());
        int variant = temperament.variant(stage);
        // Unlike phrase, the variant is compared directly rather than reduced mod 3, so any value
        // other than 1 or 2 selects PHRASES.
        Attack[][] phrases = variant == 1 ? COLOSSUS : variant == 2 ? ECLIPSE : PHRASES;
        Attack[] phrase = phrases[stage];
        // The rotation offsets where the walk starts, and floorMod keeps the sum in range. For
        // example, the stage 3 PHRASES row has 12 entries: rotation 5 with sequence 9 gives 14 mod
        // 12 = 2, which is ECLIPSE_LOCK. Rotation -3 with sequence 1 gives -2 mod 12 = 10, which
        // is INVERSION_PROTOCOL.
        int index = Math.floorMod(temperament.rotation(stage, phrase.length) + situation.sequence(), phrase.length);
        Attack chosen = phrase[index];
        if (AttackDirector.allowed(chosen, situation)) return chosen;
        // Only the HAND_CRUSH substitute is checked against allowed. When HAND_CRUSH is also
        // disallowed, DUAL_SMASH falls through to SEARING_LANCE. The three movement attacks and
        // FURNACE_PURGE become SEISMIC_RING, and every other rejected attack becomes
        // SEARING_LANCE, returned unchecked.
        return chosen == Attack.DUAL_SMASH && AttackDirector.allowed(Attack.HAND_CRUSH, situation) ? Attack.HAND_CRUSH
                : (chosen == Attack.HORIZON_SWEEP || chosen == Attack.COLOSSUS_LEAP || chosen == Attack.SOLAR_COLLAPSE)
                ? Attack.SEISMIC_RING : chosen == Attack.FURNACE_PURGE ? Attack.SEISMIC_RING : Attack.SEARING_LANCE;
    }

    /**
     * Fixed partner attacks; any primary not listed maps to NONE.
     */
    public static Attack accompaniment(Attack primary) {
        return switch (primary) {
            case TERRAIN_RUPTURE -> Attack.ASHEN_VOLLEY;
            case PILLAR_HURL, ASHEN_VOLLEY -> Attack.ECLIPSE_LANCE;
            case HELLFIRE_SALVO -> Attack.STARFALL;
            default -> Attack.NONE;
        };
    }

    /** Uses the fixed accompaniment if there is one, otherwise the pressure ramp's. */
    public static Attack accompaniment(Attack primary, int stage) {
        Attack authored = accompaniment(primary);
        // The stage argument matters only on the PressureRamp path, because the fixed mapping
        // ignores it.
        return authored != Attack.NONE ? authored : PressureRamp.accompaniment(primary, stage);
    }

    /**
     * Only DYSON_SHELL returns true.
     */
    public static boolean freeHandJobs(Attack primary) { return primary == Attack.DYSON_SHELL; }

    /** True for the attacks that produce fragments. */
    public static boolean fragments(Attack primary) {
        return primary == Attack.ASHEN_VOLLEY || primary == Attack.HELLFIRE_SALVO
                || primary == Attack.CINDER_SPIRAL;
    }

    /** True for the attacks that apply ground pressure. */
    public static boolean groundPressure(Attack primary) {
        // Both attacks here are also in the fragments set, so every ground-pressure attack also
        // produces fragments.
        return primary == Attack.ASHEN_VOLLEY || primary == Attack.HELLFIRE_SALVO;
    }

    public static long seed(int stage, int sequence) {
        // The stage term uses the raw stage, while the sequence wraps by the clamped PHRASES row
        // length whatever the variant. For example, stage 3 (row length 12) with sequence 14 gives
        // base + 4*1039 + 2*7919 = base + 19994, which is the same seed as sequence 2.
        return 91548558705480L + (stage + 1) * 1_039L + Math.floorMod(sequence, PHRASES[stage(stage)].length) * 7_919L;
    }

    public static long seed(int stage, int sequence, long temperamentSeed) {
        // Multiplication binds tighter than XOR, so the temperament seed is scaled first, with
        // long overflow wrapping, and then mixed into the stage seed.
        return seed(stage, sequence) ^ temperamentSeed * -7046029254386353131L;
    }
}
