package com.dorrolia.scorchedarchitect.core;

/**
 * Names, lore lines and guidance sites of the five quiet stars.
 */
public final class QuietStars {

    public static final int COUNT = 5;
    public static final String[] NAMES = {
            "The Processional Gate",
            "The Ashen Basilica",
            "The Furnace Citadel",
            "The Buried Colossus",
            "The Melted Observatory"
    };
    public static final String[] WORDS = {
            "Someone kept watch here long after the last ship had gone.",
            "Under the soot, a child's height is marked against the stone.",
            "This fire was built to guide people home. Tonight, it finally can.",
            "The wind carries no command now. Only the faint sound of voices.",
            "There was a world before his throne. There will be one after it."
    };

    private QuietStars() {
    }

    /**
     * Picks the star to guide toward: the locked one while it is still unfound, otherwise the
     * nearest unfound one. The last star becomes eligible only once the first four are found;
     * -1 once all five are.
     */
    public static int target(int found, int locked, double x, double y, double z) {
        return target(0, found, locked, x, y, z);
    }

    public static int target(int set, int found, int locked, double x, double y, double z) {
        // Bits above the fifth are ignored; bit i set means star i is found.
        found &= (1 << COUNT) - 1;
        if (found == (1 << COUNT) - 1) return -1;
        // Star 4 joins the search only once bits 0-3 are all set (0xF).
        int eligible = (found & 0xF) == 0xF ? COUNT : COUNT - 1;
        // A locked star is honoured only while below eligible and unfound, so locking star 4 early
        // falls through to the nearest-star search.
        if (locked >= 0 && locked < eligible && (found & (1 << locked)) == 0) return locked;
        int best = -1;
        double nearest = Double.MAX_VALUE;
        for (int i = 0; i < eligible; i++) {
            if ((found & (1 << i)) != 0) continue;
            var site = guidanceSite(set, i);
            // Squared distance is enough to rank sites, so no square root is taken.
            double distance = Math.pow(site.x() - x, 2)
                    + Math.pow(site.y() - y, 2)
                    + Math.pow(site.z() - z, 2);
            if (distance < nearest) {
                nearest = distance;
                best = i;
            }
        }
        return best;
    }

    /**
     * The point guidance aims at: the witness anchor of the chapter for the first four, the
     * star itself for the last.
     */
    public static CinematicMath.Point guidanceSite(int i) {
        return guidanceSite(0, i);
    }

    public static CinematicMath.Point guidanceSite(int set, int i) {
        if (i == 4) return site(set, i);
        VoyageLayout.Ruin chapter = VoyageLayout.chapter(set, i);
        var witness = CivilizationDiscoveries.anchor(i);
        // Offsets by the anchor relative to the chapter, plus 0.5 on x and z and 1.2 on y.
        return new CinematicMath.Point(
                chapter.x() + witness.x() + 0.5,
                chapter.floor() + witness.y() + 1.2,
                chapter.z() + witness.z() + 0.5);
    }

    public static CinematicMath.Point site(int i) {
        return site(0, i);
    }

    public static CinematicMath.Point site(int set, int i) {
        return VoyageLayout.star(set, i);
    }
}
