/*
 * Lays an octagonal tower into a monument plan and reports the path of its stairs. build fills a
 * shell measured with a max + 0.42·min octagonal metric and lays a square spiral of stair walks
 * that turns a quarter per flight. It adds a dome and four corner spires only when the stairs
 * reach the full height. route and at repeat the same spiral arithmetic without a builder, and
 * connect walks out from a point found by at, so all three must change together with the spiral.
 */
package com.dorrolia.scorchedarchitect.core;

import java.util.ArrayList;
import java.util.List;

/**
 * Shared tower grammar: a traversable octagonal stair shell and a
 * domed roof.
 */
final class CivilizationTower {
    private CivilizationTower() {
    }

    /**
     * Half-width of the square spiral, which is also the rise of each flight, with a minimum of 4.
     * Example: radius 26 gives 17/1.42 = 11.97, truncated to 11.
     */
    private static int side(int radius) {
        return Math.max(4, (int) ((radius - 9) / 1.42));
    }
    static void build(MonumentPlan.Builder b, int x, int y, int z, int radius, int height) {
        // Stairs reach the full height here, so the dome and spires are built.
        build(b, x, y, z, radius, height, height);
    }

    /** Builds the shell but lays stairs only up to {@code climb}; the roof is added only when the full height is climbable. */
    static void build(MonumentPlan.Builder b, int x, int y, int z, int radius, int height, int climb) {
        int side = side(radius);
        b.shape(x - radius - 3, -64, z - radius - 3, x + radius + 3, y + height + 5, z + radius + 3, (xx, yy, zz) -> {
            int r = Math.abs(xx - x), q = Math.abs(zz - z), h = yy - y;
            double oct = Math.max(r, q) + 0.42 * Math.min(r, q);
            if (oct > radius + 2) return 0;
            // Below the base only the outer ring (oct at least radius-4) gets code 2, forming a
            // footing down to y=-64.
            if (h < 0) return oct >= radius - 4 ? 2 : 0;
            // The floor at h=0 and a slab 3 below the top get code 10.
            if (h == 0 || h == height - 3) return 10;
            // The interior inside radius-4 is code 1 below the top, so the branches below handle
            // only the outer ring.
            if (h < height && oct < radius - 4) return 1;
            // Above the top only the rim is filled, with 4 of every 7 diagonal positions getting
            // code 4.
            if (h >= height) return oct >= radius - 3 && Math.floorMod(xx + zz, 7) < 4 ? 4 : 0;
            // The bottom 3 rows, each landing row (every side-th level) and the top rows get code
            // 4.
            if (h < 3 || h % side == 0 || h > height - 4) return 4;
            // Wall cells at least 3 off both axes or near a landing row get 3. They get 5 instead
            // when r equals q or either offset is under 2.
            if (r >= 3 && q >= 3 || h % side < 3 || h % side > side - 2) return r != q && r >= 2 && q >= 2 ? 3 : 5;
            // Remaining mid-flight cells near an axis get 8 on the outer rim and 1 just inside it.
            return oct >= radius - 1 ? 8 : 1;
        });
        // The entry walk runs from 5 blocks outside the -z face to the corner (x-side, z-side),
        // where the spiral starts.
        b.walk(x, y, z - radius - 5, x - side, y, z - side, 2).door(x, y, z - radius, 3, true);
        b.door(x, y, z + radius, 3, true);
        // Each flight rises `rise` blocks over 2·rise horizontal, covering one side of the square.
        // The last flight is shortened so the stairs end at climb-3. Example: climb 40, side 11
        // gives rises 11, 11, 11, 4, ending at h=37.
        for (int h = 0; h < climb - 3; h += side) {
            int rise = Math.min(side, climb - 3 - h);
            switch (h / side % 4) {
                case 0 -> b.walk(x - side, y + h, z - side, x - side + rise * 2, y + h + rise, z - side, 2);
                case 1 -> b.walk(x + side, y + h, z - side, x + side, y + h + rise, z - side + rise * 2, 2);
                case 2 -> b.walk(x + side, y + h, z + side, x + side - rise * 2, y + h + rise, z + side, 2);
                default -> b.walk(x - side, y + h, z + side, x - side, y + h + rise, z + side - rise * 2, 2);
            }
        }
        b.decor(x + radius - 3, y + 3, z, 31, 3);
        // A partial climb stops here, with no dome or spires.
        if (climb < height) return;
        // Dome height is height/5 clamped to 13..29; e.g. height 100 gives 20.
        int dome = Math.min(29, Math.max(13, height / 5));
        b.shape(x - radius - 4, y + height - 4, z - radius - 4, x + radius + 4, y + height + dome, z + radius + 4, (xx, yy, zz) -> {
            int h = yy - y - height;
            double oct = Math.max(Math.abs(xx - x), Math.abs(zz - z)) + 0.42 * Math.min(Math.abs(xx - x), Math.abs(zz - z));
            if (h < 0) return oct >= radius - 4 && oct <= radius + 3 ? 4 : 0;
            // The dome radius shrinks linearly from radius+1 at its base to zero at its apex.
            double rr = (radius + 1) * (1 - h / (double) dome);
            if (oct > rr) return 0;
            // Cells more than 2 inside the surface, below the top 3 levels, get code 1, leaving a
            // shell about 2 thick.
            if (oct < rr - 2 && h < dome - 3) return 1;
            return h % 7 == 0 || Math.abs(xx - x) < 1 || Math.abs(zz - z) < 1 ? 4 : 6;
        });
        // Spires sit at 70% of the radius on each diagonal. Each is a 5×5 post topped by a pyramid
        // that narrows one block per 4 of height.
        int inset = (int) (radius * 0.7);
        for (int sx : new int[]{-1, 1}) for (int sz : new int[]{-1, 1}) {
            int px = x + sx * inset, pz = z + sz * inset;
            b.box(px - 2, y + height - 5, pz - 2, px + 2, y + height + 6, pz + 2, 5);
            b.shape(px - 3, y + height + 5, pz - 3, px + 3, y + height + 17, pz + 3,
                    (xx, yy, zz) -> Math.max(Math.abs(xx - px), Math.abs(zz - pz)) <= (y + height + 17 - yy) / 4.0 ? 4 : 0);
        }
    }

    /** Mirrors the stair path laid by {@code build}. */
    static CivilizationAccess.Route route(int x, int y, int z, int radius, int height) {
        var points = new ArrayList<CivilizationAccess.Node>();
        int side = side(radius);
        // Nodes follow build's entry door and start corner, then add one node per flight end.
        // Flights are computed from height, since route has no climb parameter.
        points.add(new CivilizationAccess.Node(x, y, z - radius));
        points.add(new CivilizationAccess.Node(x - side, y, z - side));
        for (int h = 0; h < height - 3; h += side) {
            int rise = Math.min(side, height - 3 - h);
            int[] next = switch (h / side % 4) {
                case 0 -> new int[]{x - side + rise * 2, y + h + rise, z - side};
                case 1 -> new int[]{x + side, y + h + rise, z - side + rise * 2};
                case 2 -> new int[]{x + side - rise * 2, y + h + rise, z + side};
                default -> new int[]{x - side, y + h + rise, z + side - rise * 2};
            };
            points.add(new CivilizationAccess.Node(next[0], next[1], next[2]));
        }
        // The label embeds the tower's x and z. The width 2 is the same value build passes to its
        // walk calls.
        return new CivilizationAccess.Route("Tower stair " + x + "," + z, 2, List.copyOf(points));
    }

    private static int[] at(int x, int y, int z, int radius, int h) {
        // Point on the spiral at level h. q picks the side, and run = 2·(h mod s) is the
        // horizontal progress at two blocks per block of rise. Example: s=11, h=15 gives q=1,
        // run=8 and point (x+11, y+15, z-3).
        int s = side(radius), q = h / s % 4, run = 2 * (h % s);
        return switch (q) {
            case 0 -> new int[]{x - s + run, y + h, z - s};
            case 1 -> new int[]{x + s, y + h, z - s + run};
            case 2 -> new int[]{x + s - run, y + h, z + s};
            default -> new int[]{x - s, y + h, z + s - run};
        };
    }

    /** Walks from the stair point at {@code height} to (tx, tz), first along z, then along x. */
    static void connect(MonumentPlan.Builder b, int x, int y, int z, int radius, int height, int tx, int tz) {
        int[] n = at(x, y, z, radius, height);
        // Two level walks at the stair point's height, first along z to tz and then along x to tx.
        b.walk(n[0], n[1], n[2], n[0], n[1], tz, 2).walk(n[0], n[1], tz, tx, n[1], tz, 2);
    }
}
