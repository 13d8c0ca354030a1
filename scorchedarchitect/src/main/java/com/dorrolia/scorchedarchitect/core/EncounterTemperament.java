/*
 * Derives per-stage encounter choices and a counter cadence from one seed, each by hashing the
 * seed with a channel number and a stage. Seed zero skips hashing and yields zero or Attack.NONE.
 */
package com.dorrolia.scorchedarchitect.core;

/** Seeded encounter rhythm. Seed zero keeps the default behaviour. */
public record EncounterTemperament(long seed) {
    public static final int VARIANTS = 3;
    public static final String[] NAMES = {"Sovereign", "Colossus", "Eclipse"};
    public static final EncounterTemperament DEFAULT = new EncounterTemperament(0);

    private static long mix(long x) {
        x = (x ^ (x >>> 30)) * 0xBF58476D1CE4E5B9L;
        x = (x ^ (x >>> 27)) * 0x94D049BB133111EBL;
        return x ^ (x >>> 31);
    }

    private long unit(int channel, int stage) {
        // Channels sit 16 keys apart, so stages 0 to 15 never share a mixer input across channels.
        return mix(seed + 0x9E3779B97F4A7C15L * (channel * 16L + stage + 1));
    }

    public int variant(int stage) {
        // floorMod keeps the result in 0..2 even when the mixed value is negative.
        return seed == 0 ? 0 : Math.floorMod(unit(1, stage), VARIANTS);
    }

    public int rotation(int stage, int length) {
        return seed == 0 || length <= 0 ? 0 : (int) Math.floorMod(unit(2, stage), (long) length);
    }

    public Attack opener(int stage) {
        if (seed == 0) return Attack.NONE;
        // The low bit picks between two attacks, and only stages 1 and 3 get an opener.
        boolean first = (unit(3, stage) & 1L) == 0;
        return switch (stage) {
            case 1 -> first ? Attack.COLOSSUS_LEAP : Attack.HORIZON_SWEEP;
            case 3 -> first ? Attack.SOLAR_COLLAPSE : Attack.COLOSSUS_LEAP;
            default -> Attack.NONE;
        };
    }

    public int counterCadence() {
        // A seeded cadence is always 3 or 4.
        return seed == 0 ? 0 : 3 + Math.floorMod(unit(4, 0), 2);
    }

    public int counterCadence(int stage) {
        return PressureRamp.counterCadence(counterCadence(), stage);
    }

    public String describe() {
        StringBuilder text = new StringBuilder();
        // With seed zero every variant is 0, so this builds "S/S/S/S/S c0".
        for (int s = 0; s < 5; s++) {
            if (s > 0) text.append('/');
            text.append(NAMES[variant(s)].charAt(0));
        }
        return text.append(" c").append(counterCadence()).toString();
    }
}
