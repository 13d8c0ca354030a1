/*
 * Each plate carries a bitmask of lore pages; available() turns known pages into a mask of plate
 * indexes, and next() steps through that mask in either direction with wraparound.
 */
package com.dorrolia.scorchedarchitect.core;

/** Inventory order and lore rules for the book's sketch plates. */
public final class AtlasSketches {
    public record Plate(String title, String texture, String caption, long lore) {}

    private static long pages(int... pages) {
        long mask = 0L;
        // Page n sets bit n, so page numbers must stay within 0–63 to remain distinct.
        for (int page : pages) mask |= 1L << page;
        return mask;
    }

    /**
     * A plate's array index is its bit in the available mask; the second plate's -1L sets every
     * bit, making it available whenever any page is known.
     */
    public static final Plate[] PLATES = {
            new Plate("The melted observatory", "observatory_ink",
                    "The instrument that first saw the missing stars.", pages(1, 4)),
            new Plate("The king in the margin", "architect_ink",
                    "Four hands, an empty crown, and the eye that would not close.", -1L),
            new Plate("A hand built to carry", "sketches/colossus_anatomy",
                    "The bearing was rated for stone. Someone added the weight of the people standing on it.",
                    pages(3, 19, 21)),
            new Plate("The water road", "sketches/water_road",
                    "Water above, travelers below. Two roads following the same promise.",
                    pages(9, 3)),
            new Plate("Before the gate had a name", "sketches/first_shelter",
                    "He held the roof until the mortar set. The family slept beneath his hand.",
                    pages(0, 5, 16)),
            new Plate("The last observation", "sketches/last_observation",
                    "The measurements stop halfway down the page. Beside them, the beginning of a song.",
                    pages(4, 20)),
            new Plate("The changed pattern", "sketches/furnace_cutaway",
                    "Old pads, new restraints. The revision has no maker's signature.",
                    pages(2, 18)),
            new Plate("Where the voices waited", "sketches/silent_choir",
                    "The side stair remained clear. Someone had moved the benches away from it.",
                    pages(1, 17))
    };

    private AtlasSketches() {}

    public static int available(long lore) {
        int mask = 0;
        for (int i = 0; i < PLATES.length; i++)
            if ((lore & PLATES[i].lore) != 0) mask |= 1 << i;
        return mask;
    }

    /** Empty-safe and repeat-safe bidirectional cycling through an inventory mask. */
    public static int next(int mask, int current, int direction) {
        if (mask == 0) return 0;
        for (int step = 1; step <= PLATES.length; step++) {
            // On the final step the candidate is current itself, so a lone available plate returns
            // itself; with plates 0 and 2 available, moving from 0 in either direction reaches 2.
            int candidate = Math.floorMod(current + step * direction, PLATES.length);
            if ((mask & 1 << candidate) != 0) return candidate;
        }
        return current;
    }
}
