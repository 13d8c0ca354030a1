/*
 * Produces a deterministic block layout for a cylindrical arena from pure functions of x, z and y.
 * `column` computes per-column data once: radius, angle, dune terrain height, gate, pillar and
 * fissure flags, and a top height. `at` turns a column plus y into a material by radial zone: an
 * inner arena up to radius 80, a brick rim to 85, a lava moat to 95 crossed by gate causeways,
 * gate ramps to 114, and dunes beyond. `surface` scans a column down from its top using `solid`.
 */
package com.dorrolia.scorchedarchitect.core;

/** Deterministic height generator for the legacy cylindrical arena. */
public final class LegacyArenaLayout {
    public static final int FLOOR = 72;
    public static final int MIN_Y = 0;
    public static final int HEIGHT = 256;
    public static final double FIGHT_RADIUS = 46.0;
    public static final double OUTER_RADIUS = 80.0;

    public enum Material {
        AIR, BEDROCK, DEEPSLATE, TILES, CRACKED, BRICKS,
        BASALT, POLISHED_BASALT, BLACK_SAND, LAVA,
        NETHERRACK, FIRE, MAGMA, SHROOMLIGHT, TINTED_GLASS
    }

    public record Column(int x, int z, double radius, double angle, int terrain,
                         int top, boolean gate, boolean pillar, boolean fissure) {
    }

    private LegacyArenaLayout() {
    }

    public static Column column(int x, int z) {
        // Measuring from the block centre keeps the four blocks around the origin symmetric; for
        // example, column (0, 0) has radius about 0.707.
        double radius = Math.hypot(x + 0.5, z + 0.5);
        double angle = Math.atan2(z + 0.5, x + 0.5);
        // |x + 0.5| < 4 holds for x from -4 to 3, so each gate is an 8-block-wide band along an
        // axis.
        boolean gate = Math.abs(x + 0.5) < 4 || Math.abs(z + 0.5) < 4;
        // The wave amplitudes sum to at most 11, so terrain stays between 53 and 75.
        double dune = 5 * Math.sin(x * 0.031 + 2 * Math.sin(z * 0.012))
                + 4 * Math.cos(z * 0.026 + x * 0.006)
                + 2 * Math.sin(x * 0.071 + z * 0.039);
        int terrain = 64 + (int) Math.floor(dune);
        // Fissures are thin curving bands where the wave product is near zero, and they appear
        // only beyond radius 98.
        boolean fissure = radius > 98
                && Math.abs(Math.sin(x * 0.012 + Math.sin(z * 0.014)) * Math.cos(z * 0.019)) < 0.032;
        int cellX = Math.floorDiv(x, 42);
        int cellZ = Math.floorDiv(z, 42);
        int pillarX = cellX * 42 + 18 + Math.floorMod(cellZ * 17, 9);
        int pillarZ = cellZ * 42 + 18 + Math.floorMod(cellX * 11, 9);
        boolean pillar = radius > 105
                && Math.abs(x - pillarX) <= 2 && Math.abs(z - pillarZ) <= 2
                && Math.floorMod(cellX * 13 + cellZ * 7, 5) == 0;
        // Inside radius 80, top is 114 = FLOOR + 42, the highest non-air y that `at` returns
        // there, which is the spoke fire. `surface` relies on top to start its scan.
        int top = radius <= 80 ? 114
                : radius < 85 ? FLOOR
                : pillar ? terrain + 18
                        : fissure ? terrain - 2 : terrain;
        // Moat columns get FLOOR on causeways and 64 elsewhere, matching the lava level in `at`.
        if (radius >= 85 && radius <= 95) {
            top = gate ? FLOOR : 64;
        }
        if (radius > 95 && radius < 114 && gate) {
            top = rampHeight(radius, terrain);
        }
        return new Column(x, z, radius, angle, terrain, top, gate, pillar, fissure);
    }

    private static int rampHeight(double radius, int terrain) {
        // The progress (radius - 95) / 19 runs from 0 at radius 95 to 1 at radius 114. Because
        // terrain is usually below FLOOR, the ramp usually descends.
        return FLOOR + (int) Math.floor((terrain - FLOOR)
                * CinematicMath.smooth((radius - 95) / 19));
    }

    public static Material at(Column column, int y) {
        if (y < 0 || y >= HEIGHT) {
            return Material.AIR;
        }
        // Bedrock at y 0 is solid, so every `surface` scan ends there at the latest.
        if (y == 0) {
            return Material.BEDROCK;
        }
        double radius = column.radius;
        int rel = y - FLOOR;

        if (radius <= 80) {
            if (y < 70) {
                return Material.DEEPSLATE;
            }
            if (y < FLOOR) {
                return Material.BASALT;
            }
            if (y == FLOOR) {
                // Inside radius 49 the floor gets polished rings at radii 17, 30 and 42. About one
                // column in 29 is cracked, and bricks mark a grid every 8 blocks in x and z.
                if (radius < 49) {
                    if ((radius > 42 && radius < 43) || (radius > 30 && radius < 31)
                            || (radius > 17 && radius < 18)) {
                        return Material.POLISHED_BASALT;
                    }
                    if (Math.floorMod(column.x * 13 + column.z * 7, 29) == 0) {
                        return Material.CRACKED;
                    }
                    return Math.floorMod(column.x, 8) == 0
                            || Math.floorMod(column.z, 8) == 0
                            ? Material.BRICKS : Material.TILES;
                }
                return Material.POLISHED_BASALT;
            }
            if (column.gate && rel < 10) {
                return Material.AIR;
            }
            if (radius >= 49 && radius < 50 && rel <= 1) {
                return Material.POLISHED_BASALT;
            }
            if (radius >= 52 && radius < 70) {
                // For example, radius 60 gives seat 5: deepslate for rel 1 to 4 and bricks at rel
                // 5.
                int seat = 1 + (int) ((radius - 52) / 2);
                if (rel <= seat) {
                    return rel == seat ? Material.BRICKS : Material.DEEPSLATE;
                }
                return Material.AIR;
            }
            // sin(16 * angle) is zero 32 times around the circle, so small values mark 32 radial
            // spoke lines.
            double spoke = Math.abs(Math.sin(column.angle * 16));
            if (radius >= 74 && radius <= 78 && rel <= 37) {
                // With band = (rel - 1) % 12, the wall splits into 12-block storeys. Bands 0, 10
                // and 11 are solid slabs, and bands 7 to 9 get brick that widens near each spoke.
                int band = (rel - 1) % 12;
                if (spoke < 0.18) {
                    return Material.BASALT;
                }
                if (band == 0 || band >= 10) {
                    return Material.POLISHED_BASALT;
                }
                if (band >= 7 && spoke < 0.38 + (band - 7) * 0.2) {
                    return Material.BRICKS;
                }
                return Material.AIR;
            }
            // The branch above already covers radii 74 to 78 for rel up to 37, so these tile
            // ledges appear only at radii 73 to 74 and 78 to 79.
            if (radius >= 73 && radius <= 79 && (rel == 12 || rel == 24 || rel == 37)) {
                return Material.TILES;
            }
            if (radius >= 74 && radius <= 78 && spoke < 0.18) {
                if (rel <= 40) {
                    return Material.POLISHED_BASALT;
                }
                if (rel == 41) {
                    return Material.NETHERRACK;
                }
                if (rel == 42) {
                    return Material.FIRE;
                }
            }
            // sin(8 * angle) gives 16 posts. Each is basalt to rel 10, with netherrack at rel 11
            // and fire at rel 12.
            if (radius > 70 && radius < 72 && Math.abs(Math.sin(column.angle * 8)) < 0.14) {
                if (rel <= 10) {
                    return Material.BASALT;
                }
                if (rel == 11) {
                    return Material.NETHERRACK;
                }
                if (rel == 12) {
                    return Material.FIRE;
                }
            }
            return Material.AIR;
        }

        if (radius >= 85 && radius <= 95) {
            if (y < 61) {
                return Material.BASALT;
            }
            if (column.gate) {
                if (y <= FLOOR) {
                    return y == FLOOR ? Material.POLISHED_BASALT : Material.BASALT;
                }
                return Material.AIR;
            }
            // Lava fills y 61 to 64 off the causeways.
            return y <= 64 ? Material.LAVA : Material.AIR;
        }
        if (radius > 80 && radius < 85) {
            if (y <= FLOOR - 1) {
                return Material.BASALT;
            }
            return y == FLOOR ? Material.BRICKS : Material.AIR;
        }
        if (radius > 95 && radius < 114 && column.gate) {
            int top = rampHeight(radius, column.terrain);
            return y > top ? Material.AIR
                    : y == top ? Material.POLISHED_BASALT : Material.BASALT;
        }
        if (column.pillar) {
            // Inside a pillar column, deepslate stays below terrain - 3, basalt runs up to top - 2
            // (top = terrain + 18), netherrack sits at top - 1 and fire at top.
            if (y < column.terrain - 3) {
                return Material.DEEPSLATE;
            }
            if (y <= column.top - 2) {
                return Material.BASALT;
            }
            if (y == column.top - 1) {
                return Material.NETHERRACK;
            }
            return y == column.top ? Material.FIRE : Material.AIR;
        }
        if (column.fissure) {
            if (y < column.top - 3) {
                return Material.DEEPSLATE;
            }
            // Since top = terrain - 2, lava fills the four blocks from terrain - 5 to terrain - 2.
            return y <= column.top ? Material.LAVA : Material.AIR;
        }
        if (y > column.terrain) {
            return Material.AIR;
        }
        // The dunes are capped with four layers of black sand, from terrain - 3 to terrain.
        return y >= column.terrain - 3 ? Material.BLACK_SAND : Material.DEEPSLATE;
    }

    public static boolean solid(Material material) {
        // Fire and lava are not solid, so `surface` never reports a stand height on them.
        return material != Material.AIR
                && material != Material.FIRE
                && material != Material.LAVA;
    }

    /**
     * Returns the y just above the highest solid block. For example, an inner column at radius 20
     * is air above the floor, so the result is FLOOR + 1 = 73.
     */
    public static int surface(int x, int z) {
        Column column = column(x, z);
        for (int y = column.top; y >= 0; y--) {
            if (solid(at(column, y))) {
                return y + 1;
            }
        }
        return MIN_Y + 1;
    }
}
