package com.dorrolia.scorchedarchitect.core;

import static com.dorrolia.scorchedarchitect.core.ArenaLayout.Material.*;

/**
 * Six small roadside ruins, as voxel functions. Coordinates are local to the remnant's origin
 * (already turned by VoyageInfrastructure), with height counted from the terrain there: height 0
 * is the ground block, which footings replace. Everything outside a remnant is null.
 */
public final class RoadsideRemnants {
    public static final int WAYSTONE = 0, ARCH = 1, CAIRN = 2, WALL = 3, BENCH = 4, COLUMN = 5;

    private RoadsideRemnants() {}

    public static ArenaLayout.Material at(int x, int h, int z, int kind) {
        int ax = Math.abs(x), az = Math.abs(z);
        return switch (kind) {
            case WAYSTONE -> waystone(ax, h, az);
            case ARCH -> arch(x, h, z, ax, az);
            case CAIRN -> cairn(ax, h, az);
            case WALL -> wall(x, h, z);
            case BENCH -> bench(x, h, z);
            case COLUMN -> column(x, h, z, ax, az);
            default -> null;
        };
    }

    /** A milestone: a 3×3 footing with a three-high post and a carved cap. */
    private static ArenaLayout.Material waystone(int ax, int h, int az) {
        if (h == 0 && ax <= 1 && az <= 1) return SMOOTH_SANDSTONE;
        if (ax != 0 || az != 0) return null;
        return h >= 1 && h <= 3 ? SANDSTONE_BRICKS : h == 4 ? CHISELED_SANDSTONE : null;
    }

    /**
     * A collapsed gate: two piers at x ±2, the west one standing to height 5 with a stub of
     * lintel, the east one broken at 3, and fallen blocks beside it.
     */
    private static ArenaLayout.Material arch(int x, int h, int z, int ax, int az) {
        if (h == 0 && ax == 2 && az <= 1) return POLISHED_BLACKSTONE;
        if (az == 0 && x == -2 && h >= 1 && h <= 5) return h == 5 ? ARCH_KEYSTONE : BLACKSTONE_BRICKS;
        if (az == 0 && x == 2 && h >= 1 && h <= 3) return h == 3 ? CRACKED_BLACKSTONE : BLACKSTONE_BRICKS;
        if (az == 0 && h == 5 && x >= -1 && x <= 0) return BLACKSTONE_BRICKS;
        if (h == 1 && ((x == 3 && z == 1) || (x == 1 && z == -2))) return COBBLE;
        return null;
    }

    /** A stepped cairn: 5×5, then 3×3, then a cross, then a lit cap stone. */
    private static ArenaLayout.Material cairn(int ax, int h, int az) {
        return switch (h) {
            case 0 -> ax <= 2 && az <= 2 ? COBBLE : null;
            case 1 -> ax <= 1 && az <= 1 ? BLACKSTONE : null;
            case 2 -> ax + az <= 1 ? CRACKED_BLACKSTONE : null;
            case 3 -> ax == 0 && az == 0 ? CINDER_LIGHT : null;
            default -> null;
        };
    }

    /**
     * A broken wall along x −4..4: highest (4) at the west end, falling away eastward, with a
     * breach at x 1.
     */
    private static ArenaLayout.Material wall(int x, int h, int z) {
        if (z != 0 || x < -4 || x > 4 || x == 1) return null;
        int top = x <= -2 ? 4 : x <= 0 ? 3 : 2;
        if (h == 0) return BLACKSTONE;
        if (h < 1 || h > top) return null;
        // Alternate courses of brick and cracked brick.
        return ((x + h) & 1) == 0 ? BLACKSTONE_BRICKS : CRACKED_BLACKSTONE;
    }

    /** A traveller's rest: a paved 5×3 pad, a bench, and a lamp post at its east end. */
    private static ArenaLayout.Material bench(int x, int h, int z) {
        if (h == 0 && Math.abs(x) <= 2 && Math.abs(z) <= 1) return CUT_SANDSTONE;
        if (h == 1 && z == 0 && x >= -1 && x <= 0) return TRAVELERS_BENCH;
        if (x == 2 && z == -1) return h >= 1 && h <= 2 ? DARK_WOOD : h == 3 ? WARM_LIGHT : null;
        return null;
    }

    /** A fallen column: a plinth with the stump standing, and the shaft lying along +z. */
    private static ArenaLayout.Material column(int x, int h, int z, int ax, int az) {
        if (h == 0 && ax <= 1 && az <= 1) return CUT_SANDSTONE;
        if (x == 0 && z == 0 && h >= 1 && h <= 2) return MARBLE_PILLAR;
        if (x == 0 && h == 1 && z >= 3 && z <= 7) return MARBLE_PILLAR;
        if (h == 1 && x == 1 && z == 8) return MARBLE;
        return null;
    }
}
