/*
 * Builds a fixed ruin from coordinates alone. column(x, z) gathers per-column facts once: wave
 * terrain height, fissure, gate and pillar flags, the covering spire and a capped scan top.
 * at(column, y) turns those facts plus a height into a Material by testing, in order, throne
 * blocks, the raised fighting floor, rim buttresses, the tower shell under the floor, spires,
 * pillars, fissures and layered ground. Spire placement is computed once into a shared static
 * array, and surface reuses column and at.
 */
package com.dorrolia.scorchedarchitect.core;

import java.util.Arrays;

/** Deterministic, data-only ruin used by both blocks and model navigation. */
public final class ArenaLayout {
    /**
     * FLOOR is the walking layer of the fighting floor; SEA is the lava level inside fissures;
     * HEIGHT is the exclusive upper bound for at, and column tops are capped at HEIGHT - 1.
     */
    public static final int MIN_Y = 0, FLOOR = 176, SEA = 52, HEIGHT = 512;
    public static final double FIGHT_RADIUS = 46.0, OUTER_RADIUS = 62.0;

    /** Block palette produced by the layout. */
    public enum Material {
        AIR, BEDROCK, DEEPSLATE, TILES, CRACKED, BRICKS, BASALT, POLISHED_BASALT,
        BLACK_SAND, LAVA, NETHERRACK, FIRE, MAGMA, SHROOMLIGHT, TINTED_GLASS,
        BLACKSTONE, POLISHED_BLACKSTONE, BLACKSTONE_BRICKS, CRACKED_BLACKSTONE,
        OBSIDIAN, BLACK_SANDSTONE, CUT_SANDSTONE, SMOOTH_SANDSTONE, CHISELED_SANDSTONE,
        SANDSTONE_BRICKS, ABYSSAL, COBBLE, CONTAINED_LAVA, AMETHYST, CINDER_LIGHT,
        IVORY, MARBLE, MARBLE_PILLAR, PALE_SANDSTONE, COPPER, COPPER_CUT, VERDIGRIS,
        PRISMARINE, DEEP_TEAL, LAPIS, GOLD, PURPUR, ROSE, OCHRE, CHARCOAL, UMBER,
        CYAN_GLASS, BLUE_GLASS, AMBER_GLASS, PEARL_LIGHT, WARM_LIGHT, BOOKS, PALE_WOOD,
        DARK_WOOD, MOSS, AZALEA, STILL_WATER, IVORY_SLAB, COPPER_SLAB, DARK_SLAB,
        AGED_BRONZE, SINTERED_STONE, SINTERED_ASHLAR, FUSED_ASHLAR, COLOSSUS_PLATING,
        FLUTED_ASHLAR, ASHLAR_CAPITAL, ASHLAR_CORNICE, ARCH_KEYSTONE, ORGAN_CONSOLE,
        SURVEYORS_MARK, OPEN_HAND_RELIEF, BEARING_HOUSING, STRUCTURAL_BEAM,
        VENT_GRILLE, ARMILLARY_BEARING, OBSERVATION_LENS, ORGAN_PIPE, SURVEYOR_LAMP,
        ARCHIVE_SHELF, DRAFTING_TABLE, MEMORIAL_CHAIR, RECORDING_INSTRUMENT,
        TRAVELERS_BENCH, CHART_CABINET, STAR_CHART, FOLDED_SCORE, LISTENING_DESK,
        CYLINDER_RECORDER, OBSERVATION_SCOPE, CLOCKWORK_HAND, OBSERVATORY_PENNANT,
        CARVED_BALUSTRADE, CARVED_CHAIR_CREST,
        STUDY_DESK_PIER, STUDY_DESK_SPAN, STUDY_DESK_RETURN,
        STUDY_RESEARCH_FOLIO, STUDY_MUSIC_CYLINDER, STUDY_BRASS_TELESCOPE,
        STUDY_TABLE_ARMILLARY, STUDY_BOUND_ARCHIVES, STUDY_SCROLL_PIGEONHOLES,
        STUDY_KEEPSAKES, STUDY_RECORD_CASE, STUDY_FIELD_SATCHEL,
        SINTERED_SLAB, WARM_ASHLAR, DRESSED_BASALT,
        ROOF_SLATE, BLACKENED_IRON, FURNACE_FIREBRICK
    }

    /** A stone and lava tower placed in rings around the arena. */
    public record Spire(int x, int z, int bottom, int top, int radius, int seed) {}

    private static final Spire[] SPIRES = makeSpires();

    /** Immutable per-column facts used by block lookup and ground checks. */
    public record Column(
            int x,
            int z,
            double radius,
            double angle,
            int terrain,
            int top,
            boolean gate,
            boolean pillar,
            boolean fissure,
            // Octagonal distance of the column centre from the arena centre.
            double octagon,
            Spire spire,
            double localX,
            double localZ
    ) {}

    private ArenaLayout() {}

    /**
     * Returns a copy, so callers cannot alter the array that column reads.
     */
    public static Spire[] spires() { return SPIRES.clone(); }

    // Three fixed rings of large spires.
    private static Spire[] makeSpires() {
        // Capacity 64 caps the total: the first pass always adds 8 + 10 + 10 = 28 spires, and the
        // second pass stops once the array is full.
        Spire[] spires = new Spire[64];
        int size = 0;
        for (int ring = 0; ring < 3; ring++) {
            int count = ring == 0 ? 8 : 10;
            double radius = ring == 0 ? 134.0 : ring == 1 ? 218.0 : 308.0;
            for (int i = 0; i < count; i++) {
                double angle = Math.PI * 2.0 * i / count + ring * 0.29 + 0.18;
                // Seed comes from the insertion index: index 0 gives seed 19, bottom 106 + 66 =
                // 172, top 244 + 71 = 315 and radius 8 + 3 = 11.
                int seed = size * 73 + 19;
                spires[size++] = new Spire((int) Math.round(Math.cos(angle) * radius),
                        (int) Math.round(Math.sin(angle) * radius),
                        106 + Math.floorMod(seed * 7, 67),
                        244 + Math.floorMod(seed * 13, 88),
                        8 + Math.floorMod(seed, 8), seed);
            }
        }
        // Smaller spires, skipped where they would crowd an existing one.
        for (int ring = 0; ring < 4 && size < spires.length; ring++) {
            // Four smaller rings offer 10, 18, 18 and 18 candidates, each 5 to 7 blocks wide by
            // its position in the ring.
            double radius = ring == 0 ? 94.0 : ring == 1 ? 174.0 : ring == 2 ? 264.0 : 355.0;
            int count = ring == 0 ? 10 : 18;
            for (int i = 0; i < count && size < spires.length; i++) {
                double angle = Math.PI * 2.0 * i / count + ring * 0.17 + 0.09;
                int x = (int) Math.round(Math.cos(angle) * radius);
                int z = (int) Math.round(Math.sin(angle) * radius);
                int sizeRadius = 5 + i % 3;
                boolean wellSpaced = true;
                for (int j = 0; j < size; j++) {
                    // Drops a candidate whose centre is closer than the two radii plus 12 to any
                    // spire already placed, including earlier small ones.
                    if (Math.hypot(x - spires[j].x, z - spires[j].z)
                            < sizeRadius + spires[j].radius + 12) {
                        wellSpaced = false;
                        break;
                    }
                }
                if (wellSpaced) {
                    int seed = size * 73 + 19;
                    spires[size++] = new Spire(x, z,
                            118 + Math.floorMod(seed * 7, 55),
                            236 + Math.floorMod(seed * 13, 100),
                            sizeRadius, seed);
                }
            }
        }
        return Arrays.copyOf(spires, size);
    }

    /** Octagonal distance: the larger of the square and the scaled diamond norm. */
    public static double octagon(double x, double z) {
        // The larger norm gives octagonal contours: (5, 0) yields 5, while (3, 4) yields max(4, 7
        // × 0.7071) ≈ 4.95.
        return Math.max(Math.max(Math.abs(x), Math.abs(z)),
                (Math.abs(x) + Math.abs(z)) * 0.70710678118654752440);
    }

    public static Column column(int x, int z) {
        // Measures from the block centre, so blocks x and -1 - x mirror each other about the
        // origin.
        double dx = x + 0.5, dz = z + 0.5;
        double radius = Math.hypot(dx, dz), angle = Math.atan2(dz, dx);
        double octagon = octagon(dx, dz);
        // Three summed waves with amplitudes 6, 5 and 2 keep terrain between 44 and 70.
        int terrain = 57 + (int) Math.floor(6.0 * Math.sin(x * 0.018 + 2.0 * Math.sin(z * 0.009))
                + 5.0 * Math.cos(z * 0.023 + x * 0.003)
                + 2.0 * Math.sin(x * 0.063 + z * 0.029));
        boolean fissure = radius > 70.0 && Math.abs(Math.sin(x * 0.012 + Math.sin(z * 0.014))
                * Math.cos(z * 0.019)) < 0.049;
        // dx = x + 0.5 under 4 means x from -4 to 3, an eight-wide cross along both axes.
        boolean gate = Math.abs(dx) < 4.0 || Math.abs(dz) < 4.0;
        Spire spire = null;
        double localX = 0.0, localZ = 0.0;
        // The first spire whose square footprint, extended 6 past its radius, contains the column
        // wins, so overlaps go to the spire placed earlier; localX and localZ are offsets from its
        // centre.
        for (Spire candidate : SPIRES) {
            if (Math.abs(dx - candidate.x) <= candidate.radius + 6
                    && Math.abs(dz - candidate.z) <= candidate.radius + 6) {
                spire = candidate; localX = dx - candidate.x; localZ = dz - candidate.z; break;
            }
        }
        int top = Math.max(terrain, fissure ? SEA : 0);
        // Order matters: the arena disc is set to FLOOR, then the rim band from 49 to 59 is raised
        // to 200, above the tallest buttress at FLOOR + 20.
        if (octagon <= 58.0) top = FLOOR;
        if (octagon > 49.0 && octagon < 59.0) top = 200;
        if (Math.abs(x) <= 23 && z >= 18 && z <= 52) top = Math.max(top, 224);
        if (spire != null) top = Math.max(top, spire.top + 14);
        // sin(9θ) nears zero at 18 angles, so pillars stand in 18 thin wedges between radius 86
        // and 112; 122 matches the fire cap in at.
        boolean pillar = radius > 86.0 && radius < 112.0 && Math.abs(Math.sin(angle * 9.0)) < 0.065;
        if (pillar) top = Math.max(top, 122);
        return new Column(x, z, radius, angle, terrain, Math.min(HEIGHT - 1, top),
                gate, pillar, fissure, octagon, spire, localX, localZ);
    }

    /**
     * The first branch that claims (column, y) decides the block, so reordering branches changes
     * which feature wins where they overlap.
     */
    public static Material at(Column c, int y) {
        if (y < 0 || y >= HEIGHT) return Material.AIR;
        if (y == 0) return Material.BEDROCK;
        // Zero means no throne block and lets later rules run; any code above 3 maps to
        // SHROOMLIGHT.
        Material sacredThrone = switch (ThroneMath.block(c.x, y, c.z)) {
            case 0 -> null;
            case 1 -> Material.BASALT;
            case 2 -> Material.BLACKSTONE_BRICKS;
            case 3 -> Material.CHISELED_SANDSTONE;
            default -> Material.SHROOMLIGHT;
        };
        if (sacredThrone != null) return sacredThrone;
        double radius = c.radius, octagon = c.octagon;
        int rel = y - FLOOR;
        // The slab fills y 172 to 176 inside octagon 53: cut sandstone at 172, polished blackstone
        // at 173 and 174, basalt at 175, patterned tiles at 176.
        if (octagon <= 53.0 && y >= 172 && y <= FLOOR) {
            if (y < FLOOR - 1) return y == 172 ? Material.CUT_SANDSTONE : Material.POLISHED_BLACKSTONE;
            if (y == FLOOR - 1) return Material.BASALT;
            // Inlaid rings and slits on the fighting floor.
            if (radius > 46.0 && radius < 47.5) return Material.CHISELED_SANDSTONE;
            if (radius > 48.0 && radius < 49.2) return Material.POLISHED_BLACKSTONE;
            if (radius > 43.8 && radius < 45.0 && Math.abs(Math.sin(c.angle * 8.0)) < 0.16)
                return Material.CUT_SANDSTONE;
            if (octagon > 50.0) return Material.BLACKSTONE_BRICKS;
            if (Math.floorMod(c.x * 13 + c.z * 7, 41) == 0) return Material.CRACKED;
            return Material.TILES;
        }
        boolean buttress = Math.abs(Math.sin(c.angle * 4.0)) < 0.11;
        if (octagon > 49.0 && octagon <= 58.0 && buttress && rel > 0) {
            // Rounds the angle to the nearest eighth-turn index 0 to 7, with -π and π both giving
            // 4; even indexes on the axes get 20-block buttresses, odd ones on the diagonals 15.
            int half = Math.floorMod((int) Math.round(c.angle / (Math.PI / 4.0)), 8);
            int top = (half % 2 == 0 ? 20 : 15);
            if (rel > top - 3 && octagon > 55.0) return Material.AIR;
            if (rel <= top) {
                if (rel == top) return (c.x + c.z) % 2 == 0 ? Material.CHISELED_SANDSTONE : Material.BASALT;
                if (rel > 5 && rel < top - 4 && octagon < 54.0
                        && Math.abs(Math.sin(c.angle * 4.0)) < 0.045) return Material.AIR;
                if ((rel == 4 || rel == top - 4) && octagon > 50.0)
                    return Material.CHISELED_SANDSTONE;
                if (Math.floorMod(rel, 8) == 0) return Material.CUT_SANDSTONE;
                return Math.floorMod(c.x + c.z, 3) == 0 ? Material.BASALT : Material.BLACKSTONE_BRICKS;
            }
        }
        // Ragged cracked band just above the floor rim, left open at the gates.
        if (octagon > 52.0 && octagon < 55.0 && rel == 1 && !c.gate
                && Math.abs(Math.sin(c.angle * 11.0)) > 0.32) return Material.CRACKED_BLACKSTONE;
        if (octagon > 53.0 && octagon < 58.0 && y >= 170 && y < FLOOR && buttress)
            return Material.BLACKSTONE;
        // Below the slab the shell widens with height: allowed grows from 26 at y 60 to 36 at y
        // 172.
        if (y > c.terrain && y < 172) {
            double vertical = (y - 60) / 112.0;
            double allowed = 26.0 + 10.0 * Math.max(0.0, Math.min(1.0, vertical));
            // Example at y 164: 26 + 10 × 104 / 112 ≈ 35.3, plus 14 × 8 / 16 = 7, gives about
            // 42.3, or 49.3 on a buttress.
            if (y > 156) allowed += 14 * (y - 156) / 16.0;     // flare below the floor
            if (buttress) allowed += 7.0;                      // buttress ribs
            if (octagon <= allowed) {
                // Lava slits, basalt ribs and window openings in the tower shell.
                if (octagon > allowed - 1.3 && Math.abs(Math.sin(c.angle * 8.0 + 0.23)) < 0.12
                        && y < 168) return Material.LAVA;
                if (octagon > allowed - 4.0 && Math.abs(Math.sin(c.angle * 8.0)) < 0.25)
                    return Material.BASALT;
                // Windows are 14 layers tall in every 24, only from y 89 to 157, between ribs
                // where |sin 8θ| > 0.6.
                if (octagon > allowed - 2.1 && Math.floorMod(y - 80, 24) < 14 && y > 88 && y < 158
                        && Math.abs(Math.sin(c.angle * 8.0)) > 0.6) return Material.AIR;
                if (y % 20 == 0 || y % 20 == 1) return Material.CUT_SANDSTONE;
                return octagon < allowed - 4.0 ? Material.BLACK_SANDSTONE :
                        y % 5 == 0 ? Material.POLISHED_BLACKSTONE : Material.BLACKSTONE_BRICKS;
            }
        }
        if (c.spire != null) {
            Material m = spire(c, y);
            if (m != Material.AIR) return m;   // spires override pillars, fissures and terrain
        }
        // Pillars run from just above terrain to 122: fire on top, netherrack beneath, basalt
        // below.
        if (c.pillar && y > c.terrain && y <= 122) return y == 122 ? Material.FIRE :
                y == 121 ? Material.NETHERRACK : Material.BASALT;
        // Fissure columns ignore terrain: deepslate below 47, lava from 47 to SEA, air above.
        if (c.fissure) return y < 47 ? Material.DEEPSLATE : y <= SEA ?
                Material.LAVA : Material.AIR;
        // Four layers of black sand, then nine of black sandstone, then deepslate.
        return y > c.terrain ? Material.AIR :
                y >= c.terrain - 3 ? Material.BLACK_SAND :
                y >= c.terrain - 12 ? Material.BLACK_SANDSTONE : Material.DEEPSLATE;
    }

    // Spire shape: ribbed stone, window openings, a lit band,
    // a crowned lip and a lava core.
    private static Material spire(Column c, int y) {
        // r is the octagonal distance from the spire axis and a the angle around it.
        Spire t = c.spire; double qx = c.localX, qz = c.localZ;
        double r = octagon(qx, qz), a = Math.atan2(qz, qx);
        int rel = y - t.bottom;
        // Outside bottom - 18 to top + 14 the spire is AIR, so at falls through to pillars,
        // fissures or terrain.
        if (y < t.bottom - 18 || y > t.top + 14) return Material.AIR;
        if (y < t.bottom) {
            int shard = Math.floorMod(c.x * 11 + c.z * 13 + t.seed, 19);
            return rel > -13 && r < t.radius * .75 && shard < 3
                    ? Material.BLACKSTONE : Material.AIR;
        }
        // Width is at least 0.16 of the radius and full from rel 18: at rel 7, 11 / 22 = 0.5
        // halves it.
        double taper = Math.max(.16, Math.min(1, (rel + 4) / 22.0));
        double radius = t.radius * taper;
        if (y > t.top - 14) radius *= .78;     // a stepped architectural capital
        if (r > radius + 3) return Material.AIR;
        boolean rib = Math.abs(Math.sin(a * 4.0)) < .24;
        if (y > t.top) {
            // Crown teeth rise 4, 7 or 10 layers by eighth-turn and seed, only on ribs near the
            // rim.
            int step = 4 + Math.floorMod((int) Math.round(a / (Math.PI / 4)) + t.seed, 3) * 3;
            return y <= t.top + step && rib && r > radius - 4 && r < radius + 1
                    ? Material.BASALT : Material.AIR;
        }
        if (r > radius) return rib && r < radius + 2 ? Material.POLISHED_BASALT : Material.AIR;
        if (rel > 22 && r > radius - 2.5 && rel % 18 == 13) return Material.CHISELED_SANDSTONE;
        if (rel > 22 && r > radius - 1.3 && rel % 18 == 3 && rib) return Material.SHROOMLIGHT;
        if (y > t.top - 5 && r > radius - 3 && r <= radius)
            return y == t.top - 4 ? Material.CHISELED_SANDSTONE : Material.POLISHED_BLACKSTONE;
        // Above rel 32, a 6-layer gap in every 46 empties the cross-section off the ribs, core
        // included, since the core test comes later.
        if (rel > 32 && Math.floorMod(rel + t.seed, 46) < 6 && !rib) return Material.AIR;
        if (r < Math.max(2.0, radius * .22))
            return y > t.top - 6 ? Material.MAGMA : Material.LAVA;
        if (r > radius - 1.5 && Math.abs(Math.sin(a * 3.0 + .55)) < .16) return Material.LAVA;
        if (rib && r > radius - 3) return Material.BASALT;
        if (rel % 18 <= 1) return Material.CUT_SANDSTONE;
        if (r > radius - 2 && rel % 18 < 13 && rel > 22 && !rib) return Material.AIR;
        return r < radius - 3 ? Material.SANDSTONE_BRICKS :
                (Math.floorMod(c.x + y + c.z, 9) == 0 ? Material.CRACKED_BLACKSTONE
                        : Material.BLACKSTONE_BRICKS);
    }

    /**
     * CONTAINED_LAVA and STILL_WATER count as solid here; only AIR, FIRE and LAVA do not.
     */
    public static boolean solid(Material m) { return m != Material.AIR && m != Material.FIRE && m != Material.LAVA; }

    /** First standing height found from above, including ruins and spires. */
    public static int surface(int x, int z) {
        Column c = column(x, z);
        // Returns the layer above the first solid block found from the capped top; bedrock at y 0
        // ends the scan at the latest with 1. Example: a column inside octagon 49 with no throne
        // block hits tiles at 176 and returns 177.
        for (int y = c.top; y >= 0; y--) if (solid(at(c, y))) return y + 1;
        return 1;
    }
}
