package com.dorrolia.scorchedarchitect.core;

import java.util.Arrays;

/**
 * The great headland above the lowest sea. A bastion ring holds the arena
 * and the square throne, surrounded by volcanic spires.
 */
public final class UnpolishedSummit {

    public enum Material {
        AIR, BEDROCK, DEEPSLATE, TILES, CRACKED, BRICKS, BASALT, POLISHED_BASALT,
        BLACK_SAND, LAVA, NETHERRACK, FIRE, MAGMA, SHROOMLIGHT, TINTED_GLASS,
        BLACKSTONE, POLISHED_BLACKSTONE, BLACKSTONE_BRICKS, CRACKED_BLACKSTONE,
        OBSIDIAN, BLACK_SANDSTONE, CUT_SANDSTONE, SMOOTH_SANDSTONE,
        CHISELED_SANDSTONE, SANDSTONE_BRICKS
    }

    /** A volcanic needle used to give the headland a silhouette. */
    public record Spire(int x, int z, int bottom, int top, int radius, int seed) {}

    /** Terrain facts shared by every block in one column; cheap but not free. */
    public record Column(int x, int z, double radius, double angle, int terrain,
                         int top, boolean gate, boolean pillar, boolean fissure,
                         double octagon, Spire spire, double localX, double localZ) {}

    public static final int HEIGHT = 384;
    public static final int SEA = 52;
    /** Contained space whose natural floor is the world bedrock. */
    public static final int MIN_Y = 0;
    public static final int FLOOR = 176;
    public static final double FIGHT_RADIUS = 46.0;
    public static final double OUTER_RADIUS = 62.0;
    private static final Spire[] SPIRES = makeSpires();

    private UnpolishedSummit() {}

    public static Spire[] spires() { return SPIRES.clone(); }

    private static Spire[] makeSpires() {
        // Sized for the cap on both passes. The big rings always add 8 + 10 + 10 = 28. Fragments
        // stop once 64 are placed.
        Spire[] out = new Spire[64]; int n = 0;
        for (int ring = 0; ring < 3; ring++) {
            int count = ring == 0 ? 8 : 10;
            double radius = ring == 0 ? 134 : ring == 1 ? 218 : 308;
            for (int i = 0; i < count; i++) {
                double a = Math.PI * 2 * i / count + ring * 0.29 + 0.18;
                // The seed depends only on the slot index, so every world gets the same spires.
                // For n = 0 the seed is 19, giving bottom 172, top 315 and radius 11.
                int seed = n * 73 + 19;
                // Main spires range from bottom 106..172 and top 244..331, so top always clears
                // bottom.
                int bottom = 106 + Math.floorMod(seed * 7, 67);
                int top = 244 + Math.floorMod(seed * 13, 88);
                out[n++] = new Spire((int) Math.round(Math.cos(a) * radius),
                        (int) Math.round(Math.sin(a) * radius), bottom, top,
                        8 + Math.floorMod(seed, 8), seed);
            }
        }
        // Smaller deterministic fragments fill the gaps; any that would crowd
        // an existing spire is skipped.
        for (int ring = 0; ring < 4 && n < out.length; ring++) {
            double r = ring == 0 ? 94 : ring == 1 ? 174 : ring == 2 ? 264 : 355;
            int count = ring == 0 ? 10 : 18;
            for (int i = 0; i < count && n < out.length; i++) {
                double a = Math.PI * 2 * i / count + ring * 0.17 + 0.09;
                int x = (int) Math.round(Math.cos(a) * r);
                int z = (int) Math.round(Math.sin(a) * r);
                int radius = 5 + i % 3;
                boolean clear = true;
                for (int j = 0; j < n; j++) {
                    double d = Math.hypot(x - out[j].x, z - out[j].z);
                    // A fragment needs a 12-block gap between its edge and every spire placed
                    // before it.
                    if (d < radius + out[j].radius + 12) { clear = false; break; }
                }
                if (clear) {
                    int seed = n * 73 + 19;
                    // Fragments range from bottom 118..172 and top 236..335.
                    int bottom = 118 + Math.floorMod(seed * 7, 55);
                    int top = 236 + Math.floorMod(seed * 13, 100);
                    out[n++] = new Spire(x, z, bottom, top, radius, seed);
                }
            }
        }
        // Trims the unused slots.
        return Arrays.copyOf(out, n);
    }

    /** Chebyshev-like roundness: the platform reads as a flattened octagon,
     * not as a disc. */
    public static double octagon(double x, double z) {
        // This is the larger of the square distance and the diagonal distance. For example, (10,
        // 0) gives 10 and (10, 10) gives 14.14.
        return Math.max(Math.max(Math.abs(x), Math.abs(z)),
                (Math.abs(x) + Math.abs(z)) * 0.7071067811865476);
    }

    public static Column column(int x, int z) {
        // Sampling at the block centre makes the columns x = -1 and x = 0 mirror each other about
        // the axis.
        double rx = x + 0.5, rz = z + 0.5;
        double r = Math.hypot(rx, rz), a = Math.atan2(rz, rx);
        double q = octagon(rx, rz);
        // The three waves add up to at most ±13, so terrain stays between 44 and 70.
        int terrain = SEA + 5 + (int) Math.floor(
            6.0 * Math.sin(x * 0.018 + 2.0 * Math.sin(z * 0.009))
            + 5.0 * Math.cos(z * 0.023 + x * 0.003)
            + 2.0 * Math.sin(x * 0.063 + z * 0.029));
        boolean fissure = r > 70
            && Math.abs(Math.sin(x * 0.012 + Math.sin(z * 0.014)) * Math.cos(z * 0.019)) < 0.049;
        boolean gate = Math.abs(rx) < 4 || Math.abs(rz) < 4;

        // The first spire in array order whose box reaches within radius + 6 wins, so the big ring
        // spires take priority over fragments.
        Spire nearest = null; double lx = 0, lz = 0;
        for (Spire s : SPIRES) {
            if (Math.abs(rx - s.x) <= s.radius + 6 && Math.abs(rz - s.z) <= s.radius + 6) {
                nearest = s; lx = rx - s.x; lz = rz - s.z; break;
            }
        }
        // top is where surface() starts scanning down. Every raise here must cover the tallest
        // block at() can place in this column.
        int top = Math.max(terrain, fissure ? SEA : 0);
        if (q <= 58) top = FLOOR;
        // This overrides the previous line on the ring band, which leaves room for columns up to
        // FLOOR + 24.
        if (q > 49 && q < 59) top = FLOOR + 24;
        // This must cover the throne's bounding box (h up to 47 above FLOOR + 1, |x| ≤ 23, z
        // 18..52).
        if (Math.abs(x) <= 23 && z >= 18 && z <= 52) top = Math.max(top, FLOOR + 48);
        // Spire teeth reach at most top + 13, and spire() is empty above top + 14.
        if (nearest != null) top = Math.max(top, nearest.top + 14);
        boolean pillar = r > 86 && r < 112 && Math.abs(Math.sin(a * 9.0)) < 0.065;
        if (pillar) top = Math.max(top, SEA + 70);
        // Clamped to the highest valid y, 383.
        return new Column(x, z, r, a, terrain, Math.min(HEIGHT - 1, top), gate, pillar, fissure, q,
            nearest, lx, lz);
    }

    public static Material at(Column c, int y) {
        if (y < 0 || y >= HEIGHT) return Material.AIR;
        // The deepest course is the true bottom of the world, so digging never
        // opens into the void.
        if (y == MIN_Y) return Material.BEDROCK;
        // The throne takes precedence over every other shape.
        int shape = UnpolishedThrone.block(c.x(), y, c.z());
        if (shape != 0) return switch (shape) {
            case 1 -> Material.BASALT;
            case 2 -> Material.BLACKSTONE_BRICKS;
            case 3 -> Material.CHISELED_SANDSTONE;
            default -> Material.SHROOMLIGHT;
        };
        double r = c.radius();
        double q = c.octagon();
        int rel = y - FLOOR;

        // The arena floor: a layered slab under a tiled court, with a chiseled
        // ring at the fight radius and a brick border.
        if (q <= 53 && y >= FLOOR - 4 && y <= FLOOR) {
            if (y < FLOOR - 1) return y == FLOOR - 4 ? Material.CUT_SANDSTONE : Material.POLISHED_BLACKSTONE;
            if (y == FLOOR - 1) return Material.BASALT;
            // The ring sits just outside FIGHT_RADIUS.
            if (r > 46 && r < 47.5) return Material.CHISELED_SANDSTONE;
            if (q > 50) return Material.BLACKSTONE_BRICKS;
            // About one court block in 41 is cracked.
            if (Math.floorMod(c.x() * 13 + c.z() * 7, 41) == 0) return Material.CRACKED;
            return Material.TILES;
        }

        // Columns rise on the bastion ring at four buttress bearings.
        boolean column = Math.abs(Math.sin(c.angle() * 4.0)) < 0.11;
        if (q > 49 && q <= 58 && column && rel > 0) {
            // The column height is 10..24 above the floor. Exactly on a 45° bearing the offset is
            // 0, but at 46° it is 782 mod 15 = 2, giving 12.
            int col = 10 + Math.floorMod((int) Math.round(c.angle() * 180 / Math.PI) * 17, 15);
            if (rel <= col) {
                if (rel == col) return ((c.x() + c.z()) % 2 == 0) ? Material.CHISELED_SANDSTONE : Material.BASALT;
                // The top four courses below the cap lose every fourth diagonal, so the column
                // reads as weathered.
                if (rel > col - 5 && Math.floorMod(c.x() + c.z(), 4) == 1) return Material.AIR;
                return Math.floorMod(rel, 8) == 0 ? Material.CUT_SANDSTONE
                    : Math.floorMod(c.x() + c.z(), 3) == 0 ? Material.BASALT : Material.BLACKSTONE_BRICKS;
            }
        }
        // Arena balustrade: an open, lower edge rather than a tall wall that
        // hides the reward and every throw.
        if (q > 52 && q < 55 && rel == 1 && !c.gate()
                && Math.abs(Math.sin(c.angle() * 11.0)) > 0.32) return Material.CRACKED_BLACKSTONE;
        // Buttress footings just beneath the arena rim.
        if (q > 53 && q < 58 && y >= FLOOR - 6 && y < FLOOR && column) return Material.BLACKSTONE;

        // The hull fills only between the terrain and the slab, which means y can be at most FLOOR
        // - 5.
        if (y > c.terrain() && y < FLOOR - 4) {
            // One tiered hull: width grows with height, flares into an
            // overhanging lip near the top, and buttress ribs stand proud.
            double height = (y - 60) / 112.0;
            double bulge = Math.max(0, Math.min(1, height));
            double width = 26 + 10 * bulge;
            if (y > 156) width += 14 * (y - 156) / 16.0;    // the great overhanging lip
            if (column) width += 7;                          // buttress ribs stand proud
            if (q <= width) {
                // Lava seams fall on eight bearings offset from the basalt ribs. They are kept out
                // of the top eight courses.
                if (q > width - 1.3 && Math.abs(Math.sin(c.angle() * 8.0 + 0.23)) < 0.12
                        && y < FLOOR - 8) return Material.LAVA;
                if (q > width - 4 && Math.abs(Math.sin(c.angle() * 8.0)) < 0.25) return Material.BASALT;
                // Standing slits on the bays, sealed at the top and the base
                // so the shell remains a shell.
                if (q > width - 2.1 && Math.floorMod(y - 80, 24) < 14 && y > 88 && y < FLOOR - 18
                        && Math.abs(Math.sin(c.angle() * 8.0)) > 0.6) return Material.AIR;
                // Sandstone bands every 20 blocks; polished courses every 5 on
                // the facing.
                if (y % 20 == 0 || y % 20 == 1) return Material.CUT_SANDSTONE;
                if (q < width - 4) return Material.BLACK_SANDSTONE;
                return (y % 5 == 0) ? Material.POLISHED_BLACKSTONE : Material.BLACKSTONE_BRICKS;
            }
        }

        // Air from a spire falls through to the rest of the column, so a spire never carves
        // terrain.
        if (c.spire() != null) {
            Material m = spire(c, y);
            if (m != Material.AIR) return m;
        }

        if (c.pillar() && y > c.terrain() && y <= SEA + 70) {
            // A flame on a netherrack cap tops each basalt pillar.
            if (y == SEA + 70) return Material.FIRE;
            if (y == SEA + 69) return Material.NETHERRACK;
            return Material.BASALT;
        }

        // This overrides the terrain, so a fissure cuts open the ground above sea level.
        if (c.fissure()) {
            // A deepslate throat, a lava pool up to sea level, open above.
            if (y < SEA - 5) return Material.DEEPSLATE;
            if (y <= SEA) return Material.LAVA;
            return Material.AIR;
        }

        // Four courses of sand, then nine of sandstone, then deepslate.
        if (y > c.terrain()) return Material.AIR;
        if (y >= c.terrain() - 3) return Material.BLACK_SAND;
        if (y >= c.terrain() - 12) return Material.BLACK_SANDSTONE;
        return Material.DEEPSLATE;
    }

    private static Material spire(Column c, int y) {
        Spire s = c.spire();
        double x = c.localX(); double z = c.localZ();
        double q = octagon(x, z);
        double a = Math.atan2(z, x);
        int level = y - s.bottom();
        // This vertical window must match the spire raise in column().
        if (y < s.bottom() - 18 || y > s.top() + 14) return Material.AIR;
        // Rubble sits within 12 blocks below the foot, on the inner 75% of the radius, in about 3
        // of every 19 columns.
        if (y < s.bottom()) {
            int v = Math.floorMod(c.x() * 11 + c.z() * 13 + s.seed(), 19);
            return level > -13 && q < s.radius() * 0.75 && v < 3 ? Material.BLACKSTONE : Material.AIR;
        }
        // Taper: narrow at the foot, widening to full radius, pinched near the top.
        double under = Math.max(0.16, Math.min(1.0, (level + 4) / 22.0));
        double width = s.radius() * under;
        if (y > s.top() - 14) width *= 0.78;
        // Nothing outside the spire reaches beyond width + 3: ribs stop at width + 2 and teeth at
        // width + 1.
        if (q > width + 3) return Material.AIR;
        boolean rib = Math.abs(Math.sin(a * 4.0)) < 0.24;
        if (y > s.top()) {
            // Teeth are 3..13 blocks tall.
            int tooth = 3 + Math.floorMod((int) Math.round(a * 15.0) + s.seed(), 11);
            if (y <= s.top() + tooth && rib && q > width - 4 && q < width + 1) return Material.BASALT;
            return Material.AIR;
        }
        if (q > width) {
            if (rib && q < width + 2) return Material.POLISHED_BASALT;
            return Material.AIR;
        }
        // Widely spaced open bands high up, and a lava core that turns to
        // magma near the tip.
        if (level > 32 && Math.floorMod(level + s.seed(), 46) < 6 && !rib) return Material.AIR;
        // The core is at least 2 wide and turns to magma in the top five courses.
        if (q < Math.max(2.0, width * 0.22)) return y > s.top() - 5 ? Material.MAGMA : Material.LAVA;
        if (q > width - 1.5 && Math.abs(Math.sin(a * 3.0 + 0.55)) < 0.16) return Material.LAVA;
        if (rib && q > width - 3) return Material.BASALT;
        // Sandstone ledge courses every 18 blocks; the rest is dark-stone facing
        // around a sandstone interior.
        if (level % 18 <= 1) return Material.CUT_SANDSTONE;
        if (q > width - 2 && level % 18 < 13 && level > 22 && !rib) return Material.AIR;
        return q < width - 3 ? Material.SANDSTONE_BRICKS
            : (Math.floorMod(c.x() + y + c.z(), 9) == 0 ? Material.CRACKED_BLACKSTONE : Material.BLACKSTONE_BRICKS);
    }

    /**
     * Magma and shroomlight count as solid.
     */
    public static boolean solid(Material m) {
        return m != Material.AIR && m != Material.FIRE && m != Material.LAVA;
    }

    /**
     * One above the highest solid block in a column, or 1 if the column holds
     * nothing solid.
     */
    public static int surface(int x, int z) {
        Column c = column(x, z);
        // Bedrock at y 0 is solid and top is never below the terrain, so this returns at least 1.
        for (int y = c.top(); y >= 0; y--) if (solid(at(c, y))) return y + 1;
        return 1;
    }
}
