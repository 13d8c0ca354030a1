package com.dorrolia.scorchedarchitect.core;

import java.util.ArrayList;
import java.util.List;

/** Pure terrain-acceptance decision independent of Bukkit block reads. */
public final class TerrainProbe {
    public static final int PER_SIDE = 6;
    public static final int BEYOND = 52;
    public static final int SPREAD = 80;
    public static final int TOLERANCE = 2;
    public static final int MIN_VALID = 8;
    public static final double MATCH_SHARE = 0.85;

    public record Sample(int x, int z) {}

    private TerrainProbe() {}

    /** Samples along each of the four sides, BEYOND blocks outside the ruin radius. */
    public static List<Sample> samples(VoyageLayout.Ruin ruin) {
        // Samples lie BEYOND blocks past the ruin's radius on each axis.
        var radius = ruin.radius() + BEYOND;
        var samples = new ArrayList<Sample>();
        for (int i = 0; i < PER_SIDE; i++) {
            // The offsets are centred on the ruin. For six samples spaced 80 apart they are -200,
            // -120, -40, 40, 120 and 200. Across four sides this gives 24 samples.
            var tangent = (int) Math.round((i - (PER_SIDE - 1) / 2.0) * SPREAD);
            samples.add(new Sample(ruin.x() + radius, ruin.z() + tangent));
            samples.add(new Sample(ruin.x() - radius, ruin.z() + tangent));
            samples.add(new Sample(ruin.x() + tangent, ruin.z() + radius));
            samples.add(new Sample(ruin.x() + tangent, ruin.z() - radius));
        }
        return samples;
    }

    /**
     * Whether a column is open terrain inside the ruin's chapter. Columns with
     * rivers, routes, aqueducts or ruins are not evidence about the surface.
     */
    public static boolean plain(VoyageLayout.Column column, VoyageLayout.Ruin ruin) {
        return column.ruin() == null && !column.river() && column.route() == null
            && column.aqueduct() == null
            && CivilizationLandscape.influence(ruin.chapter(),
                column.x() - ruin.x(), column.z() - ruin.z()) > 0.0;
    }

    public static int expectedTop(VoyageLayout.Column column) {
        // Scans down from the column top and returns the first block that is not air.
        for (int y = column.top(); y >= 0; y--) {
            if (VoyageLayout.at(column, y, true) != ArenaLayout.Material.AIR) return y;
        }
        // A column that is all air reports 0.
        return 0;
    }

    public static boolean matches(int expectedTop, int actualTop) {
        // For example, an expected top of 70 accepts actual tops from 68 to 72.
        return Math.abs(expectedTop - actualTop) <= TOLERANCE;
    }

    public static int verdict(int valid, int accepted) {
        // Returns 1 or 2. Fewer than 8 valid samples always gives 2. With 8 valid, ceil(6.8) means
        // 7 must be accepted; with 10 valid, 9 must be.
        return valid >= MIN_VALID && accepted >= Math.ceil(valid * MATCH_SHARE)
            ? 1 : 2;
    }
}
