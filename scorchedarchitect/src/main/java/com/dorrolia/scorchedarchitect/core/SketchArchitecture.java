/*
 * Adds one chapter's structural shell to a monument plan through a fixed sequence of arch, post,
 * box, member, beam, decor, clear and debris calls on the shared builder, many of them mirrored
 * across an axis by looping a sign over -1 and 1. apply handles chapters 0 to 4 and ignores other
 * values. The victory flag changes only a few parts: gate, forge and observatory add a clear call
 * when it is false, forge also debris, basilica drops some bays, and carrier adds two boxes when
 * it is true.
 */
package com.dorrolia.scorchedarchitect.core;

/**
 * Larger connected architectural shells, one layout per chapter, assembled
 * into gates, facades, roofs, bridges and courtyards.
 */
final class SketchArchitecture {
    private SketchArchitecture() {}

    static void apply(MonumentPlan.Builder b, int chapter, boolean victory) {
        switch (chapter) {
            case 0 -> gate(b, victory);
            case 1 -> basilica(b, victory);
            case 2 -> forge(b, victory);
            case 3 -> carrier(b, victory);
            case 4 -> observatory(b, victory);
            default -> { }
        }
    }

    /**
     * Places one decor piece per block from ax to bx inclusive, so nothing is placed if ax exceeds
     * bx; ax=-141, bx=-98 places 44 pieces.
     */
    private static void band(MonumentPlan.Builder b, int ax, int bx, int y, int z, int facing) {
        for (int x = ax; x <= bx; x++) b.decor(x, y, z, 21, facing);
    }
    private static void gate(MonumentPlan.Builder b, boolean r) {
        for (int side : new int[]{-1, 1}) {
            int z = side * 25;
            // Two arches per side, the second 3 blocks further out in z (z=±28 against ±25).
            b.arch(0, 0, z, 34, 76, 3, 2, true)
                    .arch(0, 0, z + side * 3, 37, 75, 2, 1, true);
            for (int s : new int[]{-1, 1}) {
                b.post(s * 41, 0, z, 3, 81);
                b.box(s * 41 - 4, 82, z - 3, s * 41 + 4, 87, z + 3, 11);
                // Decor at y 7, 28, 49 and 70, one block outside the arch plane; facing is 0 on
                // the negative-z side and 2 on the positive.
                for (int y = 7; y < 72; y += 21) b.decor(s * 41, y, z + side * 4, 24, side < 0 ? 0 : 2);
                int x0 = s < 0 ? -53 : 44, x1 = s < 0 ? -44 : 53;
                b.box(x0, 0, z - 2, x1, 75, z + 2, 3);
                for (int y = 14; y < 66; y += 22)
                    b.box(x0 + 2, y, z + side * 3, x1 - 2, y + 12, z + side * 3, 5);
            }
        }
        for (int s : new int[]{-1, 1}) {
            // min/max order the bounds so band and the loop below run upward on both sides: s=-1
            // gives -141..-98, s=1 gives 98..141.
            int ax = Math.min(s * 98, s * 141), bx = Math.max(s * 98, s * 141);
            band(b, ax, bx, 22, -21, 0);
            band(b, ax, bx, 22, 11, 2);
            for (int x = ax + 3; x < bx; x += 7) {
                b.box(x, 24, -20, x + 2, 26, -18, 4);
                b.box(x, 24, 8, x + 2, 26, 10, 4);
            }
            for (int z = 57; z <= 113; z += 14) {
                b.post(s * 151, -5, z, 1, 7);
                b.decor(s * 151, 3, z, 31, 0);
            }
        }
        if (!r) b.clear(30, 99, -32, 51, 121, 32);
    }

    private static void basilica(MonumentPlan.Builder b, boolean r) {
        for (int s : new int[]{-1, 1}) {
            for (int z = -104; z <= 112; z += 24) {
                for (int i = 0; i < 3; i++) b.post(s * (34 + i * 2), 0, z, 1, 80 - i * 3);
                // The loop variable is a z coordinate: decor covers z+5 up to z+19, capped at 112,
                // so the last bay (z=112) gets none.
                for (int y = z + 5; y <= Math.min(112, z + 19); y++)
                    b.decor(s * 43, 41, y, 48, s < 0 ? 1 : 3);
                // Without victory, the positive-x bays at z -32, -8, 16 and 40 are skipped.
                if (r || s < 0 || z < -49 || z > 56) {
                    b.box(s < 0 ? -50 : 44, 89, z + 5, s < 0 ? -44 : 50, 95, z + 18, 3);
                    b.arch(s * 47, 61, z + 11, 6, 17, 2, 2, false);
                    b.post(s * 90, 0, z, 3, 30).post(s * 65, 0, z, 2, 53);
                    b.member(s * 89, 29, z, s * 65, 50, z + 0.2, 2, 2, 2, 2, 4);
                }
            }
        }
        // This clear comes before the boxes that fill the same region.
        b.clear(-29, 8, 133, 29, 57, 148);
        b.box(-29, 8, 138, 29, 15, 147, 13).box(-30, 16, 137, 30, 17, 148, 4);
        for (int t = 0; t < 5; t++) {
            // Five bays at cx -24, -12, 0, 12, 24; peak drops 7 per step from the middle, giving
            // 37, 44, 51, 44, 37.
            int cx = (t - 2) * 12, peak = 51 - Math.abs(t - 2) * 7;
            b.box(cx - 5, 17, 144, cx + 5, peak + 3, 147, 13)
                    .box(cx - 6, 17, 137, cx - 5, peak + 3, 147, 13)
                    .box(cx + 5, 17, 137, cx + 6, peak + 3, 147, 13);
            b.arch(cx, peak - 8, 138, 4, 7, 2, 1, true);
            b.box(cx - 6, peak + 4, 137, cx + 6, peak + 5, 148, 4);
            for (int o = -3; o <= 3; o += 2) {
                // Mullions at offsets -3, -1, 1, 3; the inner pair reaches peak-3 and the outer
                // pair peak-5.
                int top = peak - 2 - Math.abs(o);
                b.box(cx + o, 18, 140, cx + o, top, 141, 7);
                b.decor(cx + o, 19, 139, 30, 0);
            }
            for (int y = 9; y <= 13; y += 4) b.box(cx - 4, y, 137, cx + 4, y + 1, 137, 11);
        }
        b.box(-3, 8, 125, 3, 8, 130, 13);
        for (int x = -2; x <= 2; x++) b.decor(x, 9, 128, 50, 0);
        b.box(-4, 8, 127, -3, 11, 130, 13).box(3, 8, 127, 4, 11, 130, 13);
        b.decor(-4, 12, 128, 31, 0).decor(4, 12, 128, 31, 0).decor(0, 10, 128, 39, 0);
        for (int x = -1; x <= 1; x++) b.decor(x, 8, 124, 36, 0);
        b.clear(-35, 18, 108, 35, 45, 109);
        b.arch(0, 8, 109, 33, 37, 4, 3, true);
    }

    private static void forge(MonumentPlan.Builder b, boolean r) {
        b.box(-77, 56, 145, 122, 106, 151, 3);
        b.box(-78, 106, 144, 123, 109, 152, 4);
        // Eight bays at x -72 to 96 in steps of 24.
        for (int x = -72; x <= 116; x += 24) {
            b.post(x, 40, 150, 3, 72);
            b.box(x - 6, 68, 144, x + 6, 95, 145, 7);
            // The loop variable is an x offset (-3, 0, 3), not a z coordinate.
            for (int z = -3; z <= 3; z += 3) b.box(x + z, 70, 143, x + z, 93, 143, 9);
        }
        // Each row is {sx, cz, y0, h, r2}; bands repeat every 27 blocks below h, so h=149 gets
        // five and the other two rows three each.
        for (int[] f : new int[][]{{-47, 77, 56, 149, 26}, {36, 102, 56, 108, 31}, {91, 120, 33, 83, 24}}) {
            int sx = f[0], cz = f[1], y0 = f[2], h = f[3], r2 = f[4];
            for (int s : new int[]{-1, 1}) {
                b.box(sx + s * (r2 - 8) - 2, y0, cz - r2 - 4, sx + s * (r2 - 8) + 2, y0 + h, cz - r2, 5);
                b.box(sx + s * (r2 - 8) - 1, y0 + 15, cz - r2 - 5,
                        sx + s * (r2 - 8) + 1, y0 + h - 12, cz - r2 - 5, 7);
                b.box(sx + s * (r2 - 8), y0 + 19, cz - r2 - 6, sx + s * (r2 - 8), y0 + h - 15, cz - r2 - 6, 9);
            }
            for (int y = 27; y < h; y += 27) {
                b.box(sx - r2 - 6, y0 + y, cz - r2 - 7, sx + r2 + 6, y0 + y + 2, cz - r2 - 1, 10);
                for (int x = sx - r2 - 4; x <= sx + r2 + 4; x++)
                    b.decor(x, y0 + y + 3, cz - r2 - 7, 48, 0);
            }
        }
        for (int s : new int[]{-1, 1}) {
            b.member(s * 58, 82, -29, s * 58, 82, 68, 3, 3, 3, 3, 7);
            for (int z : new int[]{-12, 53}) {
                b.box(s * 58 - 4, 59, z - 4, s * 58 + 4, 83, z + 4, 5);
                b.member(s * 58, 58, z, s * 76, 79, z + 0.2, 2, 2, 2, 2, 7);
                b.box(Math.min(s * 58, s * 76), 79, z - 2, Math.max(s * 58, s * 76), 82, z + 2, 7);
            }
        }
        for (int z : new int[]{16, 24}) {
            b.box(-62, 80, z - 1, 62, 84, z + 1, 7);
            b.box(-61, 86, z - 1, 61, 87, z + 1, 7);
            // Ten beams span x -60 to 60 in 12-block steps, rising from y 81 to 87 across each.
            for (int x = -60; x < 60; x += 12)
                b.beam(x, 81, z, x + 12, 87, z, 0.9, 4);
        }
        for (int s : new int[]{-1, 1}) {
            b.box(s * 58 - 4, 81, 12, s * 58 + 4, 85, 28, 7);
            b.decor(s * 58, 83, 11, 25, 0).decor(s * 58, 83, 29, 25, 2);
        }
        b.box(-15, 78, 16, 15, 82, 24, 7).box(-12, 76, 17, 12, 77, 23, 11);
        for (int x : new int[]{-9, 9}) b.box(x, 29, 19, x, 76, 20, 7);
        // This clear runs after the box and covers its top two layers (y 28-29) over the inner x
        // -9..9, z 17..23 span.
        b.box(-13, 27, 15, 13, 29, 25, 7).clear(-9, 28, 17, 9, 29, 23);
        if (!r) {
            b.clear(73, 92, 93, 124, 157, 150);
            b.debris(113, 40, 139, 17, 12, 9);
        }
    }

    private static void carrier(MonumentPlan.Builder b, boolean r) {
        for (int i = 0; i < 6; i++) {
            // Six steps spaced 18 in z from z=1, each shifted 2 in x and dropped 3 in base height
            // from the previous one.
            int z = 1 + i * 18, center = -72 + i * 2, base = 34 - i * 3;
            b.box(center - 30, base, z - 2, center - 23, base + 2, z + 2, 4);
            b.box(center + 22, base - 10, z - 2, center + 28, base - 8, z + 2, 4);
            b.decor(center + 27, base - 6, z, 25, 1);
        }
        b.box(-101, -12, 34, -91, 5, 37, 7).box(-101, 6, 34, -39, 7, 38, 10);
        for (int x = -99; x <= -40; x++) b.decor(x, 8, 34, 48, 0);
        for (int z : new int[]{43, 59, 76}) {
            b.box(-99, -12, z, -89, -5, z + 7, 13).box(-98, -4, z + 1, -91, -1, z + 6, 13);
            b.decor(-90, -3, z, 27, 1);
        }
        if (r) b.box(-48, 7, 29, -44, 17, 39, 7).box(-47, 8, 30, -45, 16, 38, 8);
    }

    private static void observatory(MonumentPlan.Builder b, boolean r) {
        for (int s : new int[]{-1, 1}) {
            for (int z = -62; z <= 43; z += 21) {
                b.post(s * 94, 0, z - 10, 2, 26).post(s * 94, 0, z + 10, 2, 26);
                b.box(s * 94 - 3, 24, z - 11, s * 94 + 3, 28, z + 11, 3);
            }
            for (int i = 0; i < 3; i++) {
                // Three tiers per side at |x| 132, 154, 176 and y 0, 18, 36; z runs -101, -39, 23,
                // except the negative-x third tier, pulled back to -9.
                int x = s * (132 + i * 22), z = -101 + i * 62 - (s < 0 && i == 2 ? 32 : 0), y = i * 18;
                band(b, x - 15, x + 15, y + 21, z - 40, 0);
                band(b, x - 15, x + 15, y + 21, z + 40, 2);
                // Five decor pieces from z-32 to z+32 every 16, set 13 blocks toward x=0.
                for (int d = -32; d <= 32; d += 16)
                    b.decor(x - s * 13, y + 5, z + d, 47, s < 0 ? 1 : 3);
            }
        }
        b.box(-58, 100, 37, 58, 105, 49, 7);
        b.member(-58, 104, 39, -30, 127, 40, 3, 3, 3, 3, 7);
        b.member(58, 104, 39, 30, 127, 40, 3, 3, 3, 3, 7);
        b.box(-57, 106, 38, -54, 125, 48, 5).box(54, 106, 38, 57, 125, 48, 5);
        if (!r) b.clear(43, 194, 69, 67, 222, 98);
    }

}
