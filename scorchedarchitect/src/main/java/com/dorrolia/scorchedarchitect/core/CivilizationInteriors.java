/*
 * Adds the furnished interior rooms of one monument chapter to a MonumentPlan.Builder, using
 * chained builder calls with fixed coordinates. apply picks a routine by chapter number. Each
 * routine carves a room with clear and then places boxes, posts, members, shelves, rings, shapes
 * and decor inside that room's bounds. Many rooms sit inside a loop over side -1 and 1, which
 * mirrors the room across x = 0. The restored flag is used only to add extra damage pieces
 * (debris, fallen members, sloped shapes) when it is false. observatory ends by calling memorial,
 * which in turn ends by calling lastStudy.
 */
package com.dorrolia.scorchedarchitect.core;

final class CivilizationInteriors {
    private CivilizationInteriors() {}

    /**
     * Chapters 0, 1, 2 and 4 have interiors here. Chapter 3 and any other value fall to the empty
     * default, so the builder is left unchanged. Only the foundry and observatory routines receive
     * restored.
     */
    static void apply(MonumentPlan.Builder b, int chapter, boolean restored) {
        switch (chapter) {
            case 0 -> gate(b);
            case 1 -> basilica(b);
            case 2 -> foundry(b, restored);
            case 4 -> observatory(b, restored);
            default -> {}
        }
    }

    private static void gate(MonumentPlan.Builder b) {
        // Multiplying by side puts the right-hand copy of each room at +x and the mirror copy at
        // -x. For side = -1 the first room's centre is -118, so it clears x from -142 to -94.
        for (int side : new int[] {-1, 1}) {
            int x = side * 118;
            // Two boxes with the same footprint are stacked: the first spans y 1 to 2 and the
            // second covers y 3 with a different material id.
            b.clear(x - 24, 1, 9, x + 24, 5, 39)
                    .box(x - 22, 1, 27, x - 13, 2, 29, 13)
                    .box(x - 22, 3, 27, x - 13, 3, 29, 17);
            b.decor(x - 18, 4, 28, 35, 0).decor(x - 15, 4, 28, 39, 0);
            // Four bays repeat every 6 along z, starting at z 13, 19, 25 and 31. Each bay has one
            // decor piece at x + 17 and a box against the wall from x + 21 to x + 23.
            for (int i = 0; i < 4; i++) {
                b.decor(x + 17, 1, 13 + i * 6, 37, 1);
                b.box(x + 21, 1, 13 + i * 6, x + 23, 3, 16 + i * 6, 13);
            }
            for (int i = 0; i < 3; i++) b.decor(x - 19 + i * 3, 1, 12, 36, 2);
            b.decor(x - 23, 4, 23, 24, 1).decor(x + 13, 1, 34, 31, 0);

            x = side * 121;
            b.clear(x - 17, 6, -78, x + 17, 10, -28)
                    .decor(x - 11, 6, -60, 33, 0).decor(x - 9, 6, -60, 38, 0);
            for (int i = 0; i < 5; i++) b.decor(x + 14, 6, -72 + i * 8, 37, 1);
            b.shelf(x - 7, 6, -79, 9).decor(x - 13, 6, -40, 31, 0);

            x = side * 149;
            b.clear(x - 12, -4, 64, x + 12, 1, 102);
            // z takes the values 69, 81 and 93. Each step adds a two-layer box, 6 cells deep, and
            // one decor piece on the opposite wall.
            for (int z = 69; z <= 96; z += 12) {
                b.box(x - 11, -4, z, x - 7, -3, z + 5, 13)
                        .box(x - 11, -2, z, x - 7, -2, z + 5, 17);
                b.decor(x + 10, -4, z, 37, 1);
            }
            b.decor(x + 7, -4, 100, 31, 0);
        }
    }

    private static void basilica(MonumentPlan.Builder b) {
        for (int side : new int[] {-1, 1}) {
            int x = side * 106;
            b.clear(x - 14, 1, -81, x + 14, 7, -16);
            // z runs -76, -63, -50, -37. With these five-cell-deep boxes, the pier rows stay
            // inside the cleared range of -81 to -16.
            for (int z = -76; z <= -25; z += 13) {
                b.box(x - 15, 1, z - 2, x - 12, 4, z + 2, 2)
                        .box(x - 15, 5, z - 2, x - 12, 5, z + 2, 11);
                b.decor(x - 13, 6, z, 39, 0).decor(x + 13, 1, z, 31, 0);
                b.box(x + 14, 2, z - 2, x + 16, 7, z + 2, 11)
                        .decor(x + 13, 4, z, 24, 3);
            }
            b.decor(x - 8, 1, -43, 36, 1).decor(x - 8, 1, -39, 36, 1);

            x = side * 112;
            b.clear(x - 21, 9, 32, x + 21, 14, 78);
            // The two halls at x = ±112 are not mirror images. The left hall gets a raised
            // two-layer platform. The right hall gets wall decor and a tall decor grid.
            if (side < 0) {
                for (int z = 38; z <= 70; z += 8) b.decor(x - 20, 9, z, 37, 3);
                b.box(x + 11, 9, 42, x + 17, 10, 63, 13)
                        .box(x + 11, 11, 42, x + 17, 11, 63, 17);
                b.decor(x + 14, 12, 49, 39, 0).decor(x + 14, 12, 57, 35, 0);
            } else {
                for (int z = 40; z <= 70; z += 10) b.decor(x + 13, 9, z, 36, 3);
                b.decor(x - 12, 9, 59, 35, 0).decor(x - 10, 9, 59, 39, 0);
                // This builds a grid of 13 layers (y 10 to 22) by four columns spaced 3 apart at z
                // 73. For side = 1 (x = 112) the columns are at x 92, 95, 98 and 101, and the grid
                // rises above the hall's cleared height of 14.
                for (int y = 10; y < 23; y++) {
                    for (int i = 0; i < 4; i++) b.decor(x - 20 + i * 3, y, 73, 30, 0);
                }
            }
            b.decor(x - 18, 9, 34, 31, 0);
        }
        // Each step from here on in basilica is placed once, outside the side loop, and sits on
        // the x = 0 axis.
        b.clear(-9, 8, 117, 9, 13, 131).decor(-7, 8, 127, 35, 0).decor(-5, 8, 127, 39, 0);
        for (int x = -24; x <= 24; x += 12) b.shelf(x, -8, 161, 3);
        b.decor(-20, -8, 140, 35, 0).decor(-18, -8, 140, 39, 0)
                .decor(20, -8, 140, 31, 0);
    }

    private static void foundry(MonumentPlan.Builder b, boolean restored) {
        // The central foundry floor is built first, before the mirrored side rooms.
        b.clear(-28, 28, -136, 28, 35, -104)
                .box(-23, 28, -131, -8, 30, -123, 5)
                .box(-24, 31, -132, -7, 31, -122, 40);
        b.member(-20, 35, -127, -9, 35, -126, 2, 2, 2, 2, 7);
        b.decor(-19, 32, -128, 25, 0).decor(-12, 32, -128, 25, 0);
        for (int x = 12; x < 28; x += 5) b.decor(x, 28, -132, 37, 2);
        b.decor(15, 28, -110, 33, 0).decor(18, 28, -110, 38, 0)
                .decor(22, 28, -110, 31, 0);
        b.box(-31, 29, -100, 31, 30, -98, 7);
        for (int x = -24; x <= 24; x += 12) b.decor(x, 31, -99, 27, 0);

        // Four mirrored room pairs follow, centred at |x| = 157, 151, 91 and 116. Each pair reuses
        // x for a new centre.
        for (int side : new int[] {-1, 1}) {
            int x = side * 157;
            b.clear(x - 12, 1, -57, x + 12, 7, -14);
            for (int z = -52; z <= -20; z += 8) {
                b.decor(x + 11, 1, z, 37, 1).decor(x - 10, 1, z, 36, 1);
            }
            b.decor(x - 9, 1, -16, 31, 0);

            x = side * 151;
            b.clear(x - 14, 5, 13, x + 14, 10, 41)
                    .box(x - 12, 5, 18, x - 7, 6, 37, 13)
                    .box(x - 12, 7, 18, x - 7, 7, 37, 17);
            for (int z = 20; z < 37; z += 6) b.decor(x - 5, 5, z, 36, 1);
            b.decor(x - 9, 8, 21, 39, 0).decor(x + 12, 5, 37, 37, 0);

            x = side * 91;
            b.clear(x - 17, 18, -55, x + 17, 24, -5);
            for (int z = -51; z <= -12; z += 13) {
                b.box(x + 11, 18, z - 3, x + 17, 21, z + 3, 5)
                        .decor(x + 13, 22, z, 25, 0);
                b.decor(x - 16, 18, z, 37, 3);
            }
            b.decor(x - 13, 18, -7, 31, 0);

            x = side * 116;
            b.clear(x - 18, 43, 39, x + 18, 49, 69)
                    .box(x + 12, 43, 40, x + 16, 46, 67, 7);
            for (int z = 43; z < 67; z += 6) b.decor(x + 11, 45, z, 27, 3);
            b.decor(x - 13, 43, 64, 33, 0).decor(x - 10, 43, 64, 38, 0)
                    .decor(x - 14, 43, 42, 31, 0);
        }
        // x runs from -48 to 48 in steps of 16, which places seven members each 7 cells long at y
        // 70 to 81.
        for (int x = -48; x <= 48; x += 16) {
            b.member(x, 70, -12, x + 7, 81, -11, 2, 2, 2, 2, 7);
        }
        // The unrestored foundry gets a debris mass and a long diagonal member. Neither exists in
        // the restored layout.
        if (!restored) {
            b.debris(51, 0, 42, 12, 15, 7)
                    .member(33, 3, 42, 69, 9, 69, 3, 3, 2, 2, 7);
        }
    }

    private static void observatory(MonumentPlan.Builder b, boolean restored) {
        // One clear covers both mirrored halves of the main hall, from x -55 to 55. The side loop
        // below does not clear again.
        b.clear(-55, 1, -69, 55, 10, -18);
        for (int side : new int[] {-1, 1}) {
            // There are four bays in all, at x = ±31 and z = -57 or -30. Each bay has a base box,
            // a full-circle ring (0 to 2π) at y 8, and two side walls at x ± 4 to 5.
            for (int z : new int[] {-57, -30}) {
                int x = side * 31;
                b.box(x - 6, 1, z - 5, x + 6, 2, z + 5, 5)
                        .ring(x, 8, z, 5, 1.1, 1, 0, 0, 0, Math.PI * 2, 7);
                b.decor(x, 4, z, 29, 0).decor(x - 5, 3, z, 31, 0);
                b.box(x - 5, 3, z - 5, x - 4, 7, z + 5, 4)
                        .box(x + 4, 3, z - 5, x + 5, 7, z + 5, 4);
            }
            // z takes seven values from -64 to -22. The left wall's pieces get a last argument of
            // 1 and the right wall's pieces get 3.
            for (int z = -64; z <= -21; z += 7) {
                b.decor(side * 53, 1, z, 37, side < 0 ? 1 : 3);
            }
        }

        // Three separate side rooms follow, each cleared before it is filled: a west room, an east
        // room at x 44 to 78, and an upper room at y 48 to 55.
        b.clear(-80, 19, -13, -47, 26, 41);
        b.shelf(-65, 19, 43, 15).decor(-76, 19, 30, 33, 0).decor(-73, 19, 30, 38, 0)
                .ring(-72, 27, 4, 7, 1.2, 2, 0.3, 0.25, 0, Math.PI * 2, 7)
                .box(-74, 19, 2, -70, 21, 6, 5);

        b.clear(44, 22, -8, 78, 30, 51);
        for (int z = 0; z <= 42; z += 14) {
            b.shelf(71, 22, z, 5).decor(49, 22, z, 31, 0);
        }
        b.decor(72, 22, 48, 33, 0).decor(75, 22, 48, 39, 0);

        b.clear(-32, 48, 29, 32, 55, 66)
                .box(-18, 48, 31, 18, 50, 37, 5)
                .box(-19, 51, 30, 19, 51, 38, 7);
        for (int x = -12; x <= 12; x += 12) b.decor(x, 52, 35, 28, 0);
        b.decor(24, 48, 62, 33, 0).decor(27, 48, 62, 38, 0)
                .decor(-29, 48, 63, 31, 0);

        memorial(b, restored);
    }

    /**
     * memorial is package-visible, so it can be run without the observatory. Even then it still
     * finishes with lastStudy.
     */
    static void memorial(MonumentPlan.Builder b, boolean restored) {
        b.clear(-154, 44, 36, -74, 93, 96)
                .box(-116, 44, 51, -75, 47, 79, 10)
                .box(-149, 44, 53, -116, 47, 77, 10);
        // The predicate returns 10 inside a band around z = 65 and 0 elsewhere. The band's
        // half-width is 17 for x ≥ -146 and narrows by one per cell west of that. At x = -156 the
        // half-width is 17 - 10 = 7, which keeps only z 58 to 72.
        b.shape(-156, 44, 48, -142, 47, 82,
                (x, y, z) -> Math.abs(z - 65) <= 17 - Math.max(0, -146 - x) ? 10 : 0);
        b.member(-153, 43, 54, -78, 43, 53, 2, 3, 2, 3, 4)
                .member(-153, 43, 76, -78, 43, 77, 2, 3, 2, 3, 4);
        // This places six post pairs, at three x values and at z 47 or 83. The upper post is 43
        // tall at x = -113 and 29 tall elsewhere. Each brace slants 7 cells toward z = 65: from 47
        // up to 54, or from 83 down to 76.
        for (int x : new int[] {-143, -113, -80}) {
            for (int z : new int[] {47, 83}) {
                b.post(x, 0, z, 3, 46)
                        .post(x, 47, z, 2, x == -113 ? 43 : 29);
                b.member(x, 25, z, x + 7, 44, z + (z < 65 ? 7 : -7), 2.5, 3, 2.5, 3, 4);
            }
        }
        b.arch(-80, 48, 65, 16, 21, 3, 3, false)
                .arch(-113, 48, 65, 16, 31, 3, 3, false);
        for (int z : new int[] {47, 83}) {
            b.member(-113, 95, z, -80, 80, z + 1, 2.5, 3, 2.5, 3, 4);
            b.member(-143, 78, z, -113, 95, z + 1, 2.5, 3, 2.5, 3, 4);
            b.box(-148, 48, z + (z < 65 ? 6 : -6), -120, 49, z + (z < 65 ? 6 : -6),
                    4);
        }
        // Integer division makes the ridge step down every three cells away from x = -95. At x =
        // -95, h is 86. At x = -110 or -80, h is 86 - 15/3 = 81.
        for (int x = -110; x <= -80; x++) {
            int h = 86 - Math.abs(x + 95) / 3;
            b.box(x, h, 49, x, h + 1, 81, 6);
        }

        // This upper room is cleared, walled, and then given a narrower inner clear at x -132 to
        // -127, which opens a passage through the wall box built just before it.
        b.clear(-145, 48, 57, -126, 65, 76)
                .box(-131, 48, 56, -128, 62, 59, 3)
                .box(-131, 48, 73, -128, 63, 76, 3)
                .box(-131, 61, 56, -128, 63, 76, 4);
        b.clear(-132, 48, 61, -127, 56, 70);
        for (int z : new int[] {57, 75}) {
            b.post(-144, 47, z, 1, 13)
                    .post(-129, 47, z, 1, z == 57 ? 18 : 15);
            b.member(-144, 60, z, -129, 66, z + 0.2, 1, 1, 1, 1, 4);
            for (int x = -144; x <= -131; x++) b.decor(x, 48, z, 48, 0);
            b.decor(-130, 57, z, 47, 3).decor(-130, 55, z, 47, 3);
        }
        for (int z = 58; z <= 74; z++) b.decor(-145, 48, z, 48, 1);
        b.decor(-130, 56, 58, 47, 3).decor(-130, 56, 74, 47, 3)
                .decor(-134, 48, 64, 34, 3).decor(-134, 49, 64, 49, 3);
        for (int x = -137; x <= -136; x++) {
            for (int z = 62; z <= 66; z++) b.decor(x, 48, z, 43, 3);
        }
        b.decor(-136, 49, 62, 44, 3).decor(-137, 49, 66, 45, 3)
                .decor(-136, 49, 66, 46, 3);
        b.decor(-136, 49, 64, 39, 3).decor(-137, 49, 64, 28, 0)
                .decor(-137, 49, 62, 31, 0).decor(-138, 48, 58, 31, 0)
                .decor(-138, 48, 74, 31, 0);

        for (int z = 60; z <= 63; z++) {
            for (int y = 48; y <= 50; y++) b.decor(-131, y, z, 32, 3);
        }
        b.decor(-132, 48, 70, 37, 3).decor(-132, 49, 70, 44, 3);
        for (int z = 70; z <= 73; z++) b.decor(-139, 48, z, 36, 3);
        b.decor(-138, 48, 70, 43, 0).decor(-138, 49, 70, 39, 0);
        b.box(-132, 48, 72, -131, 48, 74, 13)
                .decor(-132, 49, 73, 45, 3);
        // The shape returns 1 only above a plane that rises one cell per z. At z = 60 that means y
        // > 61; at z = 64 it means y > 65. The result is a sloped mass inside y 58 to 67.
        if (!restored) {
            b.shape(-133, 58, 60, -126, 67, 64,
                    (x, y, z) -> y > 61 + (z - 60) ? 1 : 0);
        }

        b.shelf(-98, 48, 78, 13).decor(-106, 48, 75, 37, 0);
        for (int x = -117; x <= -105; x += 4) b.decor(x, 48, 76, 37, 2).decor(x, 49, 76, 39, 0);
        for (int z = 56; z <= 60; z++) b.decor(-117, 48, z, 36, 1);
        b.decor(-118, 48, 74, 31, 0).decor(-108, 48, 56, 31, 0)
                .decor(-102, 48, 54, 33, 2).decor(-99, 48, 54, 38, 2)
                .decor(-97, 48, 54, 31, 0)
                .member(-90, 48, 53, -85, 49, 53, 1.5, 1.5, 1.5, 1.5, 7)
                .decor(-87, 50, 53, 25, 0)
                .box(-123, 47, 57, -119, 47, 73, 11);
        if (!restored) {
            b.member(-79, 48, 89, -94, 44, 97, 2, 2, 2, 2, 4)
                    .debris(-91, 39, 98, 10, 7, 6);
        }
        // lastStudy runs after memorial's own pieces. Its clear spans the room memorial built at x
        // -145 to -126, z 57 to 76, and several of memorial's decor placements are repeated there.
        lastStudy(b, restored);
    }

    private static void lastStudy(MonumentPlan.Builder b, boolean restored) {
        b.clear(-155, 48, 53, -128, 79, 77)
                .box(-146, 44, 55, -128, 47, 75, 10)
                .box(-146, 47, 55, -128, 47, 55, 11)
                .box(-146, 47, 75, -128, 47, 75, 11)
                .box(-140, 48, 73, -128, 61, 75, 3)
                .box(-140, 61, 72, -128, 63, 75, 4);
        for (int x : new int[] {-140, -134, -128}) b.post(x, 47, 74, 1, 17);
        // x takes the values -138, -134 and -130. Each value gives a niche 3 wide that is cleared,
        // filled with decor rows at y 49, 51 and 53, and capped with a box at y 54.
        for (int x = -138; x <= -130; x += 4) {
            b.clear(x - 1, 49, 72, x + 1, 56, 74);
            for (int y = 49; y <= 53; y += 2) {
                for (int xx = x - 1; xx <= x + 1; xx++) b.decor(xx, y, 73, 32, 0);
            }
            b.box(x - 1, 54, 72, x + 1, 54, 74, 13)
                    .decor(x, 55, 72, 44, 0)
                    .decor(x, 58, 73, 31, 0);
        }
        b.box(-130, 48, 56, -128, 60, 59, 3)
                .post(-129, 47, 57, 1, 18)
                .decor(-130, 57, 58, 47, 3);
        for (int z = 56; z <= 72; z++) b.decor(-146, 48, z, 48, 1);
        for (int x = -145; x <= -131; x++) b.decor(x, 48, 55, 48, 0);
        for (int z : new int[] {56, 72}) {
            b.box(-146, 48, z, -145, 50, z + 1, 4)
                    .decor(-146, 51, z, 31, 0);
        }
        b.decor(-134, 48, 64, 34, 3).decor(-134, 49, 64, 49, 3);
        for (int x = -137; x <= -136; x++) {
            for (int z = 62; z <= 66; z++) b.decor(x, 48, z, 43, 3);
        }
        b.decor(-136, 49, 62, 44, 3).decor(-137, 49, 65, 45, 3)
                .decor(-136, 49, 66, 46, 3).decor(-136, 49, 64, 39, 3)
                .decor(-137, 49, 63, 28, 0).decor(-137, 49, 66, 31, 0)
                .decor(-135, 48, 70, 37, 0).decor(-135, 49, 70, 39, 0)
                .decor(-140, 48, 70, 36, 0).decor(-141, 48, 70, 36, 0)
                .decor(-132, 48, 58, 37, 2).decor(-132, 49, 58, 31, 0);
        // Only cells on the x = -143 edge or the z = 57 or z = 71 edges get a single-cell box.
        // This traces three sides of a rectangle, with the x = -130 side left open.
        for (int x = -143; x <= -130; x++) {
            for (int z = 57; z <= 71; z++) {
                if (x == -143 || z == 57 || z == 71) b.box(x, 47, z, x, 47, z, 11);
            }
        }
        if (!restored) {
            // The cutoff rises by 0.35 per cell of x. At x = -142 the shape fills y > 61, while at
            // x = -136 it needs y > 63.1, so it starts at y 64.
            b.shape(-142, 60, 73, -136, 65, 76,
                    (x, y, z) -> y > 61 + (x + 142) * 0.35 ? 1 : 0);
        }
    }

}
