/*
 * Finds, for one block column, the nearest road or aqueduct route and then the block each route
 * places at a given height. road and aqueduct each return a Route with the column's distance and
 * signed offset from the centreline, its position along the line, the deck height, the width and
 * the cut data. at turns that Route, the column's terrain and lava heights and a y into a
 * material, or null when the route places nothing there. Roads come from VoyageRoadNetwork
 * segments, with VoyageCivilization streets as a fallback. The aqueduct follows the fixed
 * WATER_ROUTE polyline at a constant deck height, and remnant separately places rare rotated
 * roadside ruins.
 */
package com.dorrolia.scorchedarchitect.core;

/**
 * Road and aqueduct geometry and the blocks they place.
 */
public final class VoyageInfrastructure {
    /**
     * Deck height of every aqueduct Route that segment builds; unlike road decks, it does not
     * follow terrain or grade.
     */
    public static final int AQUEDUCT_DECK = 172;

    /**
     * distance is the unsigned offset from the centreline and side the signed one. along drives
     * pier spacing and deck cracks. half marks a slab deck, and cutCover is the ground height a
     * cut is measured against.
     */
    public record Route(double distance, double side, double along, int deck,
                        int width, boolean aqueduct, boolean broken,
                        boolean half, int cutCover, int facing) {
        /**
         * Builds a full-block route with Integer.MIN_VALUE as cutCover, which at replaces with the
         * column terrain, and facing 0.
         */
        public Route(double distance, double side, double along, int deck,
                     int width, boolean aqueduct, boolean broken) {
            this(distance, side, along, deck, width, aqueduct, broken, false,
                 Integer.MIN_VALUE, 0);
        }

        public Route(double distance, double side, double along, int deck,
                     int width, boolean aqueduct, boolean broken,
                     boolean half, int cutCover) {
            this(distance, side, along, deck, width, aqueduct, broken,
                    half, cutCover, 0);
        }
    }

    /**
     * Turns a fractional elevation into a block deck plus a slab flag: 70.3 gives top
     * round(142.6)/2 = 71.5, so deck 71 with half set; 70.1 gives top 71.0, so deck 70 with no
     * slab.
     */
    private static Route graded(double distance, double side, double along,
                                double deck, int width, int cover, int facing) {
        // The deck top is rounded to half-steps; a half step becomes a slab.
        double top = Math.round((deck + 1) * 2) / 2.0;
        return new Route(distance, side, along, (int) Math.ceil(top) - 1, width,
                false, false, top % 1 != 0, cover, facing);
    }
    /**
     * Aqueduct corners as x,z pairs; each consecutive pair is one straight leg.
     */
    private static final int[][] WATER_ROUTE = {
            {-960, -1_120}, {-1_480, -1_120}, {-1_480, 780},
            {-420, 1_640}, {850, 1_640}, {850, 1_440}
    };

    private VoyageInfrastructure() {}

    /**
     * Projects the column onto leg A–B, where t is the fraction along the leg. Columns past either
     * end (t outside 0..1) or wider than 12 blocks (17 when aqueduct is false) return null, so
     * legs do not blend at corners. cutCover is the terrain height at the foot of the
     * perpendicular.
     */
    private static Route segment(int x, int z, int ax, int az, int bx, int bz, boolean aqueduct) {
        double dx = bx - ax;
        double dz = bz - az;
        double len = Math.hypot(dx, dz);
        double t = ((x - ax) * dx + (z - az) * dz) / (len * len);
        if (t < 0 || t > 1) return null;
        double side = ((x - ax) * -dz + (z - az) * dx) / len;
        double d = Math.abs(side);
        double along = t * len;
        if (d > (aqueduct ? 12 : 17)) return null;

        int deck = AQUEDUCT_DECK;
        int section = (int) Math.floor(along / 48);
        VoyageLayout.hash(ax + section, az + section * 13L);
        boolean broken = false;
        return new Route(d, side, along, deck, 4, true, broken, false,
                VoyageLayout.terrain((int) Math.round(ax + dx * t),
                        (int) Math.round(az + dz * t)),
                RoadCutSupport.facing(dz * side, -dx * side));
    }

    /**
     * Keeps the nearest network segment within 9 blocks, measured to the clamped closest point so
     * segment ends are rounded. The deck height is interpolated between ay and by at that point.
     * along projects the absolute column position, not the offset from the segment start.
     */
    public static Route road(int x, int z) {
        Route best = null;
        for (VoyageRoadNetwork.Segment s : VoyageRoadNetwork.at(x, z)) {
            double dx = s.bx() - s.ax();
            double dz = s.bz() - s.az();
            double len = Math.hypot(dx, dz);
            double t = ((x - s.ax()) * dx + (z - s.az()) * dz) / (len * len);
            t = Math.max(0, Math.min(1, t));
            double side = ((x - s.ax()) * -dz + (z - s.az()) * dx) / len;
            double d = Math.hypot(x - s.ax() - dx * t, z - s.az() - dz * t);
            if (d > 9) continue;
            // Width 6; the cut cover is sampled along the unit normal at the closest point, and
            // facing points from the column toward that point.
            if (best == null || d < best.distance) best = graded(d, side,
                    (x * dx + z * dz) / len, s.ay() + (s.by() - s.ay()) * t, 6,
                    RoadCutSupport.cover(s.ax() + dx * t, s.az() + dz * t,
                            -dz / len, dx / len, 6),
                    RoadCutSupport.facing(
                            s.ax() + dx * t - x, s.az() + dz * t - z));
        }

        VoyageCivilization.Road street = VoyageCivilization.road(x, z);
        // A street wins when no network road is near or the column lies in the 6–9 block margin
        // past the network road's width. An integer height()+1 comes out of graded as deck
        // height()+1 with no slab.
        if (street != null && (best == null || best.distance > best.width))
            best = graded(street.distance(), street.side(), street.along(),
                    street.height() + 1, 4, street.cutCover(), street.facing());
        return best;
    }

    /**
     * Nearest leg wins, and on a tie the earlier leg stays because the comparison is strict.
     */
    public static Route aqueduct(int x, int z) {
        Route best = null;
        for (int i = 1; i < WATER_ROUTE.length; i++) {
            Route r = segment(x, z, WATER_ROUTE[i - 1][0], WATER_ROUTE[i - 1][1],
                    WATER_ROUTE[i][0], WATER_ROUTE[i][1], true);
            if (r != null && (best == null || r.distance < best.distance)) best = r;
        }
        return best;
    }

    /**
     * Unlike aqueduct, this clamps to each leg's ends and has no width cutoff, so it gives the
     * distance to the whole polyline for any column.
     */
    public static double aqueductDistance(int x, int z) {
        double best = Double.MAX_VALUE;
        for (int i = 1; i < WATER_ROUTE.length; i++) {
            int[] a = WATER_ROUTE[i - 1];
            int[] b = WATER_ROUTE[i];
            double dx = b[0] - a[0], dz = b[1] - a[1];
            double t = Math.max(0, Math.min(1, ((x - a[0]) * dx + (z - a[1]) * dz) / (dx * dx + dz * dz)));
            best = Math.min(best, Math.hypot(x - a[0] - dx * t, z - a[1] - dz * t));
        }
        return best;
    }

    /**
     * Checks in order: road-cut supports, then the aqueduct channel or the road deck, then bridge
     * piers and arches. A column counts as a bridge for aqueducts, over rivers, or where the deck
     * stands more than 5 above terrain.
     */
    public static ArenaLayout.Material at(Route route, int terrain, int lava,
                                          boolean river, int y) {
        if (route == null) return null;
        double d = route.distance;
        int deck = route.deck;
        boolean bridge = route.aqueduct || river || deck - terrain > 5;

        if (!route.aqueduct && !river) {
            int cover = route.cutCover == Integer.MIN_VALUE ? terrain : route.cutCover;
            int role = RoadCutSupport.role(d, route.along, deck, route.width,
                    terrain, cover, y);
            if (role != 0) return RoadCutSupport.material(role);
        }

        // pier is the position inside a 48-block bay and bay its distance from the bay middle,
        // 0..24; along 100 gives pier 4 and bay 20.
        int pier = Math.floorMod((int) route.along, 48);
        int bay = Math.abs(pier - 24);

        if (route.aqueduct) {
            if (route.cutCover >= deck + 8) {
                // A buried aqueduct uses the road-cut support profile.
                int role = RoadCutSupport.role(d, route.along, deck, 5,
                        terrain, route.cutCover, y);
                if (role != 0) return RoadCutSupport.material(role);
            } else if (d < 3 && y > deck && y <= deck + 5) return ArenaLayout.Material.AIR;
            // Channel walls, floor and open conduit.
            if (!route.broken && d <= 4 && y >= deck - 2 && y <= deck)
                return d >= 3 || y == deck - 2
                        ? ArenaLayout.Material.BLACKSTONE_BRICKS
                        : ArenaLayout.Material.AIR;
            if (!route.broken && d >= 3 && d <= 4 && y == deck + 1) return ArenaLayout.Material.DARK_SLAB;
            if (!route.broken && d < 3 && y == deck - 1) return ArenaLayout.Material.OBSIDIAN;
        } else if (d <= route.width && !route.broken) {
            // Slab for half steps, cut sandstone on the outermost block of the width, and cracked
            // bricks where along mod 71 is 0..2.
            if (y == deck) {
                return route.half ? ArenaLayout.Material.DARK_SLAB
                        : d >= route.width - 1 ? ArenaLayout.Material.CUT_SANDSTONE
                        : Math.floorMod((int) route.along, 71) < 3
                        ? ArenaLayout.Material.CRACKED_BLACKSTONE : ArenaLayout.Material.BLACKSTONE_BRICKS;
            }
            // A bridge deck gets two blackstone layers underneath and a slab parapet on its edge.
            if (bridge && y >= deck - 2 && y < deck) return ArenaLayout.Material.BLACKSTONE;
            if (bridge && d >= route.width - 1 && y == deck + 1) return ArenaLayout.Material.DARK_SLAB;
            // Clears at least 5 blocks of headroom, or up to 2 above terrain if that is higher;
            // skipped when terrain rises more than 9 over the deck.
            if (y > deck && y <= Math.max(deck + 5, terrain + 2) && terrain <= deck + 9) return ArenaLayout.Material.AIR;
            // On grade, fills below the deck down to terrain, and at least 3 blocks deep.
            if (!bridge && y < deck && y >= Math.min(terrain, deck - 3)) return ArenaLayout.Material.BLACKSTONE;
        }

        // Supports reach 2 blocks past the width and run from 3 below the deck down to terrain or
        // 6 below lava, whichever is lower.
        if (bridge && !(d > route.width + 2) && y <= deck - 3 && y >= Math.min(terrain, lava - 6)) {
            // Piers at the ends of each 48-block bay, arches in between.
            if (bay >= 19) {
                // Pier columns (bay 19..24, so pier 0..5 or 43..47) get cut sandstone bands at
                // deck-4 and at each y divisible by 19; beyond the width only those bands are
                // placed.
                if (y == deck - 4 || y % 19 == 0) return ArenaLayout.Material.CUT_SANDSTONE;
                return d <= route.width ? ArenaLayout.Material.BLACKSTONE_BRICKS : null;
            }
            // Elliptical underside: bay 0 gives deck-4 and bay 19 gives deck-16; the band is 4
            // blocks thick.
            double arch = deck - 4 - 12 * (1 - Math.sqrt(Math.max(0,
                    1 - bay * bay / 361.0)));
            if (!route.broken && y >= arch - 3 && y <= arch) return d > route.width - 1
                    ? ArenaLayout.Material.SMOOTH_SANDSTONE
                    : ArenaLayout.Material.BLACKSTONE_BRICKS;
            // Deep aqueduct spans get a second, lower arch.
            if (route.aqueduct && deck - terrain > 42) {
                double lower = arch - 24;
                if (y >= lower - 3 && y <= lower)
                    return ArenaLayout.Material.BLACKSTONE_BRICKS;
            }
            return null;
        }
        return null;
    }

    /** Rare roadside remnants, one possible per 96-block cell. */
    public static ArenaLayout.Material remnant(int x, int y, int z, int ground) {
        // Only cells whose seed is divisible by 7, and only columns at least 520 from the origin,
        // qualify. The origin sits 24..71 blocks into the cell, and height is measured from the
        // terrain there.
        int cell = 96;
        int cx = Math.floorDiv(x, cell), cz = Math.floorDiv(z, cell);
        long seed = VoyageLayout.hash(cx - 332, cz + 119);
        if (Math.floorMod(seed, 7) != 0 || Math.hypot(x, z) < 520) return null;
        int ox = cx * cell + 24 + Math.floorMod((int) seed, 48);
        int oz = cz * cell + 24 + Math.floorMod((int) (seed >>> 32), 48);
        int localX = x - ox, localZ = z - oz;
        int height = y - VoyageLayout.terrain(ox, oz);
        int turn = Math.floorMod((int) (seed >>> 31), 4);
        // Keeps the unrotated x, because cases 1 and 3 overwrite localX before they compute
        // localZ; case 1 maps (1,0) to (0,1).
        int oldLocalX = localX;
        switch (turn) {
            case 1 -> { localX = -localZ; localZ = oldLocalX; }
            case 2 -> { localX = -localX; localZ = -localZ; }
            case 3 -> { localX = localZ; localZ = -oldLocalX; }
        }
        return RoadsideRemnants.at(localX, height, localZ,
                Math.floorMod((int) (seed >>> 17), 6));
    }
}
