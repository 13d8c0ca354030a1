/*
 * Chooses and classifies music cues for a fight. The normal pool holds six desperation songs, and
 * fifteen lit braziers switch to a two-song final pool. Shuffle deals a seeded order of pool
 * indices and reshuffles when it reaches the end, passing the song just played. The remaining
 * methods map indices to names, classify cue names, and report when a track is within the
 * crossfade window of its end.
 */
package com.dorrolia.scorchedarchitect.core;

import java.util.Arrays;
import java.util.SplittableRandom;

/** Desperation playlist whose shuffled cycles never start with the song that just played. */
public final class ScorePlaylist {
    /**
     * The crossfade length in ticks, counted back from a track's end in boundary.
     */
    public static final int CROSSFADE = 100;
    private static final String[] DESPERATION = {
        "desperation", "desperation_rise", "desperation_fury",
        "desperation_not_my_voice", "desperation_before_i_bend", "desperation_behind_my_eyes"
    };
    private static final String[] FINAL = {
        "desperation_leave_it_here", "desperation_then_i_havent_lost"
    };

    private ScorePlaylist() {
    }

    /** Fifteen lit braziers switch the fight to the two-song final pool. */
    public static boolean finalEncounter(int litBraziers) {
        return litBraziers == 15;
    }

    public static int size(boolean finalEncounter) {
        return finalEncounter ? FINAL.length : DESPERATION.length;
    }

    public static int first(long seed) {
        // Always indexes the normal six-song pool, whatever the encounter.
        return new SplittableRandom(seed).nextInt(size(false));
    }

    public static int next(int index) {
        // Wraps past the last normal song, so 5 goes to 0.
        return Math.floorMod(index + 1, size(false));
    }

    /** Shuffled bag of song indices that is reshuffled once every song has played. */
    public static final class Shuffle {
        /**
         * One generator serves every reshuffle, so the whole run of cycles is reproducible from
         * the seed. at is the cursor into order.
         */
        private final SplittableRandom random;
        private final int[] order;
        private int at;

        public Shuffle(long seed, int previous) {
            this(seed, previous, false);
        }

        public Shuffle(long seed, int previous, boolean finalEncounter) {
            random = new SplittableRandom(seed);
            order = new int[size(finalEncounter)];
            for (int i = 0; i < order.length; i++) order[i] = i;
            shuffle(previous);
        }

        private void shuffle(int previous) {
            // A Fisher–Yates shuffle of the whole bag.
            for (int i = order.length - 1; i > 0; i--) {
                int j = random.nextInt(i + 1), v = order[i];
                order[i] = order[j];
                order[j] = v;
            }
            // Swap the previous song out of first place so a new cycle never opens with it.
            if (order[0] == previous) {
                // j falls in 1..length-1. Both pools have at least two songs, so a swap partner
                // always exists.
                int j = 1 + random.nextInt(order.length - 1), v = order[0];
                order[0] = order[j];
                order[j] = v;
            }
            at = 0;
        }

        public int current() { return order[at]; }

        public int advance() {
            int previous = current();
            // Reshuffling on the step past the end passes in the song just played. With the final
            // pool, after order [1, 0] plays 0, the new cycle opens with 1.
            if (++at == order.length) shuffle(previous);
            return current();
        }
    }

    /** Tick at which a cue starts playing. */
    public static int startTick(String cue) {
        // The "fracture" cue begins 300 ticks in; every other cue starts at 0.
        return cue.equals("fracture") ? 300 : 0;
    }

    public static String desperation(int index) {
        return desperation(index, false);
    }

    public static String desperation(int index, boolean finalEncounter) {
        String[] songs = finalEncounter ? FINAL : DESPERATION;
        // floorMod wraps any index into the pool, so -1 picks the last song.
        return songs[Math.floorMod(index, songs.length)];
    }

    public static boolean desperation(String cue) {
        // True for every name in both pools, since each is "desperation" or starts with
        // "desperation_".
        return cue.equals("desperation") || cue.startsWith("desperation_");
    }

    public static boolean finalSong(String cue) {
        return Arrays.asList(FINAL).contains(cue);
    }

    public static boolean repeats(String cue) {
        // Peace, finale, aftermath and other unlisted cues do not repeat.
        return cue.equals("waiting") || cue.equals("assembly") || cue.equals("construction")
                || cue.equals("fracture") || cue.equals("inversion") || cue.equals("unraveling")
                || desperation(cue);
    }

    public static boolean boundary(int age, int duration) {
        // With duration 4364 the boundary is reached at age 4264. For durations of 101 or less it
        // is reached from age 1, never at age 0.
        return age >= Math.max(1, duration - CROSSFADE);
    }
}
