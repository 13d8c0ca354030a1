package com.dorrolia.scorchedarchitect.core;

/**
 * Collision and rubble geometry of the fallen Architect. Body boxes are
 * {minX, minY, minZ, maxX, maxY, maxZ} in blocks, local to the corpse (CorpseSpace applies its
 * yaw); the body slumps back with its legs along −z, the hips at z 4.2 to 8 and the chest at
 * z 13 to 16.5, about 6 blocks up.
 */
public final class CorpseShape {
    /** Depth of one eye stone along local z, and the rise from one stone to the next. */
    private static final double STONE_DEPTH = 0.38, STONE_RISE = 0.32;

    /**
     * Body boxes, then the 18 eye stones: a stair from between the legs (z 5.4) up the belly to
     * beside the chest, each stone 0.32 higher than the last (the last tops out at 5.74), so normal
     * step height climbs it. The body leaves a corridor at |x| < 0.95 for them, and the flanks
     * beside it stay below the last stone's top.
     */
    public static final double[][] BODY = build(new double[][]{
            // Legs, lying forward along −z, and the feet.
            {-4.2, 0.0, -6.0, -1.0, 2.2, 4.2}, {1.0, 0.0, -6.0, 4.2, 2.2, 4.2},
            {-4.6, 0.0, -9.0, -1.2, 3.1, -6.0}, {1.2, 0.0, -9.0, 4.6, 3.1, -6.0},
            // Pelvis; CorpseSpace cuts the hip region out of it, leaving two side blocks.
            {-3.2, 0.0, 4.2, 3.2, 2.65, 8.0},
            // Belly and ribs flanking the stair corridor.
            {-4.4, 0.0, 8.0, -0.95, 5.2, 15.0}, {0.95, 0.0, 8.0, 4.4, 5.2, 15.0},
            // Chest plate, behind the last stone.
            {-2.8, 5.2, 13.0, 2.8, 6.6, 16.5},
            // Shoulders and the arms lying beside the body, with the hands open on the ground.
            {-6.6, 0.0, 12.0, -4.4, 4.2, 17.0}, {4.4, 0.0, 12.0, 6.6, 4.2, 17.0},
            {-7.6, 0.0, 2.0, -4.6, 2.4, 12.0}, {4.6, 0.0, 2.0, 7.6, 2.4, 12.0},
            {-9.2, 0.0, -1.5, -6.0, 1.6, 2.0}, {6.0, 0.0, -1.5, 9.2, 1.6, 2.0},
            // Neck and head tipped back, with the broken crown.
            {-1.4, 3.0, 16.5, 1.4, 6.2, 18.0}, {-1.8, 4.4, 18.0, 1.8, 8.0, 21.0},
            {-2.3, 7.4, 18.3, 2.3, 8.6, 20.7},
    });

    /** Ground rubble: 48 world-aligned boxes around each fragment's landing spot; maxY is the rock's size. */
    public static final double[][] ROCKS = rocks();

    private CorpseShape() {}

    /**
     * Body boxes followed by the 18 eye stones. The first 16 climb straight up the corridor; the
     * last two turn to +x, around the chest collider, whose square box grows by about 1.6 blocks
     * toward the stair when the corpse lies at a diagonal yaw.
     */
    private static double[][] build(double[][] body) {
        double[][] out = new double[body.length + 18][];
        System.arraycopy(body, 0, out, 0, body.length);
        for (int k = 0; k < 18; k++) {
            double top = 0.3 + STONE_RISE * k;
            double z = k < 16 ? 5.4 + STONE_DEPTH * k : k == 16 ? 11.5 : 12.0;
            // Straight stones span the corridor; the two side stones stand above the flank.
            double x0 = k < 16 ? -0.9 : 0.0, x1 = k < 16 ? 0.9 : k == 16 ? 1.4 : 1.6;
            out[body.length + k] = new double[]{x0, Math.max(0.0, top - 1.0), z - STONE_DEPTH / 2, x1, top,
                    z + STONE_DEPTH / 2};
        }
        return out;
    }

    private static double[][] rocks() {
        double[][] out = new double[48][];
        for (int i = 0; i < 48; i++) {
            // Sizes 0.9 to 1.5, spread without a pattern by a step coprime to 11.
            double size = 0.9 + 0.06 * ((i * 7) % 11);
            double r = size / 2.0;
            out[i] = new double[]{-r, 0.0, -r, r, size, r};
        }
        return out;
    }

    /**
     * Where fragment {@code index} (0 to 47; hand = index / 12) comes to rest on the arena floor:
     * spread on a golden-angle spiral 10 to 22 blocks from the arena centre, turned by a seed from
     * the pose tick so each fall lands differently but every client agrees.
     */
    public static CinematicMath.Point groundFragment(int index, long poseTick, CinematicMath.Point arenaCenter) {
        long seed = poseTick * 0x9E3779B97F4A7C15L;
        seed ^= seed >>> 31;
        double turn = (seed & 0xFFFF) / 65536.0 * Math.PI * 2.0;
        int i = Math.floorMod(index, 48);
        double angle = turn + i * 2.399963229728653;
        double radius = 10.0 + 12.0 * ((i * 29) % 48) / 47.0;
        return arenaCenter.add(Math.cos(angle) * radius, 0.0, Math.sin(angle) * radius);
    }

    /** Collider count: the body boxes, 48 ground fragments and the chest box. */
    public static int count() {
        return BODY.length + 49;
    }
}
