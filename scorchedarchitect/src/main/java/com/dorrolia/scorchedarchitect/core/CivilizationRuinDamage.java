/*
 * Carves chapter-specific ruin into a monument plan under construction. apply picks one routine
 * per chapter from 0 to 4; each routine stacks sloped breach cuts, fallen tower shafts, member and
 * debris calls on the same builder. portals adds a framed doorway for chapters 0, 1, 2 and 4, and
 * fills its opening with extra shapes unless the plan is restored.
 */
package com.dorrolia.scorchedarchitect.core;

/** Per-chapter structural ruin damage. */
final class CivilizationRuinDamage {
    private CivilizationRuinDamage() {
    }

    static void apply(MonumentPlan.Builder b, int chapter, boolean restored) {
        // A restored plan gets no structural ruin at all; portals still runs for it but skips its
        // damage branch.
        if (restored) return;
        switch (chapter) {
            case 0 -> gate(b);
            case 1 -> basilica(b);
            case 2 -> foundry(b);
            case 3 -> carrier(b);
            case 4 -> observatory(b);
            // Chapters outside 0 to 4 get no ruin.
            default -> {
            }
        }
    }

    private static void breach(MonumentPlan.Builder b, int x0, int y0, int z0, int x1, int y1, int z1,
            int floorY, double sx, double sz) {
        // Gives code 1 to every cell in the box above a tilted, rippled surface and 0 to the rest.
        // The surface starts at floorY at the low x, z corner, rises sx per block in x and sz per
        // block in z, then adds a sine ripple of up to ±2 and a stepped term from 0 to 3.
        b.shape(x0, y0, z0, x1, y1, z1, (x, y, z) -> {
            // Example: in gate's first breach at x=45, z=-38, the plane gives 47 + 10·0.02 = 47.2
            // before ripple and steps. floorMod keeps the step term in 0..3 even for negative
            // coordinates.
            double roof = floorY + (x - x0) * sx + (z - z0) * sz
                    + 2.0 * Math.sin(x * 0.41 + z * 0.17) + Math.floorMod(x / 3 + z / 5, 4);
            return y > roof ? 1 : 0;
        });
    }

    private static void fallenTower(MonumentPlan.Builder b, double ax, double ay, double az,
            double bx, double by, double bz, double radius) {
        // Builds a frame along the segment from A to B: t is the unit axis, s is the horizontal
        // perpendicular, and u = s × t points up for a level shaft, e.g. t=(1,0,0) gives
        // u=(0,1,0).
        double dx = bx - ax;
        double dy = by - ay;
        double dz = bz - az;
        double len = Math.sqrt(dx * dx + dy * dy + dz * dz);
        double hz = Math.hypot(dx, dz);
        double tx = dx / len;
        double ty = dy / len;
        double tz = dz / len;
        double sxx = -dz / hz;
        double szz = dx / hz;
        double uxx = -ty * szz;
        double uyy = tx * szz - tz * sxx;
        double uzz = ty * sxx;
        // The axis-aligned box around the segment grows by radius+3, which covers the shaft plus
        // the 1.5 flare on ring bands.
        int pad = (int) Math.ceil(radius + 3.0);
        b.shape((int) Math.min(ax, bx) - pad, (int) Math.min(ay, by) - pad, (int) Math.min(az, bz) - pad,
                (int) Math.max(ax, bx) + pad, (int) Math.max(ay, by) + pad, (int) Math.max(az, bz) + pad,
                (x, y, z) -> {
            double px = x - ax;
            double py = y - ay;
            double pz = z - az;
            double along = px * tx + py * ty + pz * tz;
            double side = px * sxx + pz * szz;
            double up = px * uxx + py * uyy + pz * uzz;
            // The far end is ragged. It stops about 3 blocks short of B and shifts by up to ±2
            // with side and ±1.5 with up.
            double end = len - 3.0 + 2.0 * Math.sin(side * 0.43) + 1.5 * Math.cos(up * 0.37);
            if (along < 0.0 || along > end) return 0;
            // Octagonal distance from the axis, using the same max + 0.42·min blend as the tower
            // shell. Example: side 10 and up 4 give 10 + 1.68 = 11.68.
            double r = Math.max(Math.abs(side), Math.abs(up)) + 0.42 * Math.min(Math.abs(side), Math.abs(up));
            // Position along the shaft mod 19 gives repeating bands. The first 3 of each 19 flare
            // out 1.5 and get code 4.
            double band = Math.floorMod((int) along, 19);
            if (r > radius + (band < 3 ? 1.5 : 0.0)) return 0;
            // Cells more than 4 inside the radius get code 1, so the other codes form a wall about
            // 4 thick.
            if (r < radius - 4.0) return 1;
            // A slot under 3 wide on the up side, at band positions 6 to 13, also gets code 1 and
            // cuts through the wall there.
            if (Math.abs(side) < 3.0 && up > 0.0 && band > 5.0 && band < 14.0) return 1;
            // In the remaining wall, band flares get 4, cells within 2 of the diagonals where
            // |side| and |up| are nearly equal get 5, and the rest get 3.
            return band < 3 ? 4 : Math.abs(Math.abs(side) - Math.abs(up)) < 2.0 ? 5 : 3;
        });
    }

    /**
     * The fallen tower drops from (70,49,21) to (140,20,102), and the first debris call sits near
     * its far end.
     */
    private static void gate(MonumentPlan.Builder b) {
        breach(b, 35, 43, -38, 106, 201, 39, 47, 0.02, 0.08);
        breach(b, 17, 99, -29, 106, 154, 32, 104, -0.11, 0.04);
        breach(b, 90, 9, 1, 151, 83, 103, 12, 0.10, 0.045);
        fallenTower(b, 70, 49, 21, 140, 20, 102, 26);
        b.debris(142, -5, 99, 31, 29, 15).debris(115, 0, 26, 25, 28, 10);
        b.member(93, 3, 10, 141, 8, 2, 5, 3, 4, 2, 11);
        b.member(117, 8, 51, 151, 3, 69, 4, 3, 5, 3, 6);
        breach(b, -153, 10, -80, -108, 70, -41, 15, 0.12, -0.14);
        b.member(-146, 3, -82, -120, 7, -61, 6, 3, 5, 3, 3).debris(-147, 4, -76, 14, 16, 7);
    }

    private static void basilica(MonumentPlan.Builder b) {
        breach(b, 38, 38, -174, 93, 195, -114, 43, 0.06, 0.035);
        breach(b, 83, 7, -92, 132, 68, -17, 12, 0.04, 0.03);
        fallenTower(b, 69, 43, -128, 112, 21, -41, 20);
        b.debris(111, 0, -37, 28, 34, 13);
        breach(b, -13, 43, -68, 100, 132, 81, 45, -0.045, 0.06);
        breach(b, -48, 89, -59, -12, 130, 74, 93, 0.12, 0.04);
        breach(b, 39, 2, 12, 96, 103, 63, 6, 0.06, 0.025);
        // Three bays 41 apart in z (z = -42, -1, 40). Each has two members meeting at (64,14,z+21)
        // and a debris pile.
        for (int i = 0; i < 3; i++) {
            int z = -42 + i * 41;
            b.member(-7, 4, z, 64, 14, z + 21, 4, 4, 3, 3, 4);
            b.member(64, 14, z + 21, 91, 1, z + 34, 4, 4, 4, 3, 4);
            b.debris(47, 0, z + 15, 28, 19, 10);
        }
        b.member(83, 2, 24, 105, 5, 49, 7, 3, 9, 3, 3).debris(94, 0, 43, 17, 19, 8);
        breach(b, -140, 17, 42, -96, 71, 86, 20, 0.10, -0.04);
        b.member(-136, 8, 59, -112, 12, 84, 5, 3, 6, 3, 6);
    }

    private static void foundry(MonumentPlan.Builder b) {
        breach(b, 64, 65, 86, 135, 157, 155, 70, 0.06, 0.04);
        breach(b, 91, 43, 48, 150, 96, 92, 48, 0.06, 0.07);
        fallenTower(b, 95, 76, 116, 142, 49, 62, 21);
        b.debris(136, 41, 56, 25, 27, 14);
        breach(b, 13, 32, 40, 51, 91, 60, 36, 0.10, -0.10);
        breach(b, -142, 44, 34, -89, 92, 80, 47, 0.04, 0.02);
        breach(b, -118, 22, -66, -69, 71, -20, 25, 0.02, 0.06);
        b.member(-115, 18, -38, -89, 22, -10, 7, 3, 5, 3, 6).debris(-105, 17, -21, 19, 22, 9);
        breach(b, 19, -2, -100, 62, 56, -60, 5, 0.12, 0.09);
        b.member(22, -5, -106, 54, -2, -82, 6, 4, 6, 3, 11).debris(44, -8, -99, 23, 17, 10);
    }

    private static void carrier(MonumentPlan.Builder b) {
        breach(b, -91, 7, 18, -23, 49, 99, 9, -0.04, -0.06);
        // Four repeats 21 apart, from z=20 to z=83. Start heights step down 3 per repeat for the
        // first member and 1 for the second.
        for (int i = 0; i < 4; i++) {
            int z = 20 + i * 21;
            b.member(-98, 30 - i * 3, z, -51, 22 - i * 3, z + 1, 3, 4, 3, 4, 7);
            b.member(-46, 8 - i, z + 6, -16, -9, z + 16, 8, 3, 7, 3, 40);
        }
        breach(b, -116, 22, -69, -103, 66, -37, 30, 0.12, 0.05);
        b.member(-123, -7, -71, -133, -13, -44, 7, 4, 8, 4, 40);
    }

    private static void observatory(MonumentPlan.Builder b) {
        breach(b, 99, 80, -32, 144, 226, 18, 83, 0.03, 0.04);
        breach(b, 68, 38, 9, 113, 96, 78, 41, 0.07, 0.06);
        fallenTower(b, 121, 87, 5, 97, 49, 108, 15);
        b.debris(99, 43, 102, 24, 28, 12);
        breach(b, 13, 147, 48, 79, 242, 131, 158, -0.07, 0.03);
        b.member(52, 164, 87, 96, 52, 110, 5, 4, 4, 3, 4);
        b.debris(82, 47, 108, 21, 23, 12);
        breach(b, 124, 27, -84, 181, 99, 70, 31, 0.035, 0.045);
        breach(b, 22, 11, -88, 71, 76, -25, 15, 0.07, 0.07);
        b.member(30, 1, -98, 63, 9, -76, 5, 4, 6, 3, 3).debris(53, 0, -88, 22, 18, 10);
        breach(b, -171, 22, -65, -142, 72, -17, 26, 0.08, 0.04);
        b.member(-174, 17, -55, -148, 22, -30, 5, 3, 5, 3, 6);
    }

    /**
     * Chapter 3 gets no portal, and every portal placed passes acrossX false.
     */
    static void portals(MonumentPlan.Builder b, int chapter, boolean restored) {
        switch (chapter) {
            case 0 -> portal(b, -142, 5, -53, false, restored);
            case 1 -> portal(b, 137, 8, 62, false, restored);
            case 2 -> portal(b, 172, 4, 27, false, restored);
            case 4 -> portal(b, 86, 21, 37, false, restored);
            default -> {
            }
        }
    }

    private static void portal(MonumentPlan.Builder b, int x, int y, int z, boolean acrossX, boolean restored) {
        // Half-extents are 2 across the opening and 7 along it. With acrossX false the frame is 5
        // wide in x, 15 long in z and 15 tall.
        int dx = acrossX ? 7 : 2;
        int dz = acrossX ? 2 : 7;
        b.box(x - dx, y, z - dz, x + dx, y + 14, z + dz, 3).door(x, y, z, 4, acrossX);
        if (!restored) {
            // Only unrestored portals get this. Cells within 5 of the centre along the long axis
            // get code 16, up to a jagged top between y+9 and y+11, one block past the frame on
            // each side.
            b.shape(x - dx - 1, y + 1, z - dz - 1, x + dx + 1, y + 11, z + dz + 1, (xx, yy, zz) ->
                    Math.abs(acrossX ? xx - x : zz - z) <= 5 && yy <= y + 9 + Math.floorMod(xx + zz, 3) ? 16 : 0);
            b.member(x - 2, y + 5, z - 5, x + 2, y + 9, z + 5, 2, 2, 2, 2, 11);
        }
    }
}
