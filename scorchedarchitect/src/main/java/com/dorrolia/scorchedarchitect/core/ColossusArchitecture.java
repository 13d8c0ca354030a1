/*
 * Fills a MonumentPlan.Builder with one fixed layout through a single static call. member takes
 * two points, four size numbers and a final int; box and clear take two corners; walk chains
 * segments between points; shape gives a bounding box and a function that returns an int for each
 * position. box and decor return the builder, so calls can be chained. The restored flag picks the
 * variant. Without it, a slanted cutting shape, two extra members and debris are added. With it,
 * five member pairs and two boxes are added instead, the last segment of the fourth digit appears,
 * and the front shape returns 9 instead of 18.
 */
package com.dorrolia.scorchedarchitect.core;

final class ColossusArchitecture {
    private ColossusArchitecture() {}

    static void build(MonumentPlan.Builder b, boolean restored) {
        b.member(-72, 8, -24, -59, -9, 119, 51, 36, 36, 28, 40);
        // This is the same path as the member above, with the start Z moved by one block, smaller
        // size numbers and a final argument of 1. This larger-then-smaller pairing recurs further
        // down.
        b.member(-72, 8, -23, -59, -9, 117, 44, 30, 29, 22, 1);
        b.member(-72, -20, -20, -59, -36, 135, 7, 7, 8, 6, 7);

        b.member(-79, -30, 116, -124, -45, 187, 21, 18, 16, 14, 40);
        b.member(-37, -30, 112, -11, -45, 177, 23, 17, 16, 13, 40);
        // This shape returns 1 only on one side of a slanted plane inside x -88..-14, y 1..59, z
        // -2..105. At z=-2 it needs x>-85 and y>11. At z=105 it needs roughly x>-55 and y>0.3.
        if (!restored) b.shape(-88, 1, -2, -14, 59, 105, (x, y, z) ->
            x > -85.0 + (z + 2.0) * 0.28 && y > 11.0 - (z + 2.0) * 0.10 ? 1 : 0);

        // Seven ribs, each a closed loop of four members.
        for (int i = 0; i < 7; i++) {
            // Each pass moves the rib 18 in Z, 3 down and 2 in X, and narrows w by 2. For example,
            // i=0 gives zr=-13, yr=12, xr=-72, w=47, so the rib spans x -119..-25, and i=6 gives
            // zr=95, yr=-6, xr=-60, w=35, spanning x -95..-25.
            int zr = -13 + i * 18, yr = 12 - i * 3, xr = -72 + i * 2, w = 47 - i * 2;
            // The four members chain end to end, from (xr-w, yr-17) up over the peak at (xr-6,
            // yr+24) and down to (xr+w, yr-17), and each is one block deep in Z.
            b.member(xr - w, yr - 17, zr, xr - w + 8, yr + 14, zr + 1, 3, 5, 3, 5, 7);
            b.member(xr - w + 8, yr + 14, zr, xr - 6, yr + 24, zr + 1, 3, 4, 3, 4, 7);
            b.member(xr - 6, yr + 24, zr, xr + w - 5, yr + 11, zr + 1, 3, 4, 3, 4, 7);
            b.member(xr + w - 5, yr + 11, zr, xr + w, yr - 17, zr + 1, 3, 5, 3, 5, 7);
            b.decor(xr + w - 3, yr + 5, zr, 25, 1);
        }

        // This adds four pairs at z 3, 26, 49 and 72, with y falling from 28 to 19. Each second
        // member starts one block in X away from where the first ends (-96 against -95).
        for (int i = 0; i < 4; i++) {
            int z = 3 + i * 23, y = 28 - i * 3;
            b.member(-117, y, z, -95, y + 8, z + 16, 9, 3, 8, 3, 40);
            b.member(-96, y + 8, z + 16, -78, y + 11, z + 20, 8, 3, 8, 3, 4);
        }
        // The walk runs along Z from (-54,6,20) to z=74 and then across to x=-80. Its first point
        // is also where a later walk from the origin arrives.
        b.walk(-54, 6, 20, -57, 6, 74, 2);
        b.walk(-57, 6, 74, -80, 6, 74, 2);
        // This adds four boxes, five blocks deep in Z and centred on z 13, 36, 59 and 82, each
        // with a decor at x=-45 one block above its top.
        for (int z = 13; z <= 82; z += 23) { b.box(-100, -15, z - 2, -41, -13, z + 2, 7);
            b.decor(-45, -12, z, 27, 0); }
        b.member(-73, -10, 4, -64, -14, 98, 4, 4, 3, 3, 18);

        if (!restored) {
            b.member(-30, -2, 58, -6, -9, 91, 9, 3, 7, 3, 40);
            b.member(-45, 0, 65, -18, -7, 100, 7, 2, 5, 2, 41);
            b.debris(-12, -9, 99, 19, 16, 8);
        } else {
            // This adds five pairs at z 4, 23, 42, 61 and 80, with y falling from 34 to 26, and
            // the end X shifts one block per pass.
            for (int i = 0; i < 5; i++) { int z = 4 + i * 19, y = 34 - i * 2;
                b.member(-91, y, z, -39 + i, y - 15, z + 17, 8, 2, 7, 2, 40);
                b.member(-76, y + 1, z + 5, -47 + i, y - 10, z + 8, 2, 1, 2, 1, 8); }
            b.box(-102, 7, 72, -74, 7, 79, 10).decor(-97, 8, 76, 31, 0).decor(-94, 8, 76, 33, 0);
            b.box(-94, 7, 72, -93, 7, 79, 11);
        }

        b.member(-78, 5, -22, -83, 18, -40, 17, 13, 14, 12, 7);
        b.shape(-116, -4, -98, -47, 67, -33, (x, y, z) -> {
            // Rotate about the Z axis by about 15 degrees.
            double X = x + 83, Y = y - 27, C = 0.966, S = 0.259;
            // X and Y are offsets from (-83, 27), and d is the offset from z=-65. u and v turn X
            // and Y by the C/S pair, so every test below works in that tilted frame.
            double u = X * C + Y * S, v = Y * C - X * S, d = z + 65;
            // The half-width is 28 up to v=20, then 25 narrowing by 0.22 per unit, so v=30 gives
            // 22.8.
            double w = v > 20 ? 25 - (v - 20) * 0.22 : 28;
            // The thickness is 27 for v>=-12 and shrinks 0.27 per unit below that, so v=-33 gives
            // 21.33.
            double thickness = 27 - Math.max(0, (-v) - 12) * 0.27;
            if (Math.abs(u) > w || Math.abs(v) > 33 || Math.abs(d) > thickness
                    || Math.abs(u) / w + Math.abs(v) / 33.0 > 1.72
                    || Math.abs(u) / w + Math.abs(d) / thickness > 1.76) return 0;
            // Any point at least five blocks inside every limit returns 1 here, before the surface
            // patterns are checked. The order of these tests therefore sets precedence.
            if (Math.abs(u) < w - 5 && Math.abs(v) < 28 && Math.abs(d) < thickness - 5) return 1;
            if (d < -17 && v >= 2 && v <= 7 && Math.abs(u) < 22) return 1;
            if (d < -21 && v >= 9 && v <= 13) return 4;
            // floorMod of the truncated u plus 50 cycles through 0..5, and only 3..5 return 1,
            // which gives alternating three-block runs. Truncation maps every u in (-1,1) to 0.
            if (d < -19 && v < -6 && v > -19 && Math.floorMod((int) u + 50, 6) > 2) return 1;
            // Any point left is shell: it returns 4 within four blocks of the side limit or when v
            // is above 25 or below -26, and 40 otherwise.
            return Math.abs(u) > w - 4 || v > 25 || v < -26 ? 4 : 40;
        });
        // This covers only d from -27 to -16 and uses the same frame as the shape above. It
        // returns 9 or 18 in the eye slot and the banded region, and 0 elsewhere.
        b.shape(-116, -4, -92, -47, 67, -81, (x, y, z) -> {
            double X = x + 83, Y = y - 27, C = 0.966, S = 0.259;
            double u = X * C + Y * S, v = Y * C - X * S, d = z + 65;
            double thickness = 27 - Math.max(0, (-v) - 12) * 0.27;
            boolean eyes = Math.abs(u) < 22 && v >= 2 && v <= 7 && d >= -thickness + 1 && d <= -16;
            // For d in [-19,-18] the stripe test is skipped, so the band gets a solid layer behind
            // the stripes.
            boolean gyre = Math.abs(u) < 22 && v > -19 && v < -6 && d >= -thickness + 1 && d <= -18
                    && (d >= -19 || Math.floorMod((int) u + 50, 6) > 2);
            return !eyes && !gyre ? 0 : restored ? 9 : 18;
        });

        b.member(-113, 13, -49, -101, 37, -42, 4, 9, 3, 6, 5);
        b.member(-55, 13, -51, -57, 40, -46, 4, 9, 3, 6, 5);
        b.member(-110, 51, -64, -76, 63, -55, 3, 3, 3, 3, 4);
        b.member(-76, 63, -55, -53, 55, -49, 3, 3, 3, 3, 4);

        b.member(-127, 6, -13, -149, -3, 32, 21, 20, 16, 15, 40);
        b.member(-146, -15, 33, -124, -21, 80, 13, 13, 11, 10, 7);

        b.member(-14, 3, -2, 25, 2, 13, 26, 22, 21, 18, 7);
        b.member(-15, 3, -2, 26, 2, 13, 20, 16, 16, 12, 1);
        for (int i = 0; i < 4; i++)
            b.member(-22 + i * 9, 21 - i, -21 + i * 3, -10 + i * 9, 18 - i, 33 + i * 2, 4, 3, 4, 3, 40);

        for (int sign : new int[]{-1, 1}) {
            // sign -1 and 1 centre the boxes on z=-6 and z=32 and the decor on z=-10 and z=36,
            // with decor's last argument 0 and 2.
            b.box(16, -8, 13 + sign * 19 - 3, 30, 12, 13 + sign * 19 + 3, 5);
            b.decor(23, 3, 13 + sign * 23, 25, sign < 0 ? 0 : 2);
            b.member(29, -6, 16 + sign * 12, 68, -7, 28 + sign * 11, 3, 4, 3, 4, 7);
        }
        b.member(28, 1, 16, 72, -1, 30, 15, 12, 12, 10, 40);
        b.member(29, 1, 16, 71, -1, 30, 9, 7, 7, 6, 1);
        b.member(67, 0, 27, 82, 0, 28, 17, 13, 17, 13, 4);
        b.member(66, 0, 27, 83, 0, 28, 11, 8, 11, 8, 1);
        b.member(81, 0, 29, 132, 0, 17, 15, 12, 11, 9, 7);
        b.member(80, 0, 29, 133, 0, 17, 10, 7, 7, 5, 1);
        // This adds four pairs stepping 12 in X from x=84 and 3 in Z, with the upper members near
        // y=11 and the lower ones at y=-8.
        for (int i = 0; i < 4; i++) {
            b.member(84 + i * 12, 11, 29 - i * 3 - 8, 94 + i * 12, 10, 29 - i * 3 - 11,
                9, 3, 8, 3, 40);
            b.member(84 + i * 12, -8, 29 - i * 3 - 8, 94 + i * 12, -8, 29 - i * 3 - 11,
                8, 2, 7, 2, 4);
        }
        b.member(130, -1, 17, 170, -2, 16, 16, 8, 26, 7, 7);
        b.member(131, -1, 17, 169, -2, 16, 12, 4, 21, 3, 1);
        for (int i = 0; i < 4; i++) b.member(137 + i * 9, 6, -3, 139 + i * 9, 5, 37, 3, 2, 3, 2, 40);
        for (int f = 0; f < 4; f++) {
            // For f = 0..3, z is -9, 6, 21, 36 and tip is 41, 48, 41, 34. Since 171+tip never
            // exceeds 219, every last segment ends at x=220.
            int z = -9 + f * 15, tip = 48 - Math.abs(f - 1) * 7;
            b.member(167, -2, z, 177, -2, z + 1, 7, 7, 6, 6, 4);
            b.member(177, -2, z + 1, 192, -4, z + 3, 5, 5, 4, 4, 40);
            b.member(190, -4, z + 3, 197, -4, z + 4, 5, 5, 5, 5, 7);
            // The last segment of the fourth digit only exists once restored.
            if (f < 3 || restored) b.member(197, -4, z + 4, Math.max(220, 171 + tip), -6, z + 6,
                4, 4, 2.5, 3, 40);
        }
        b.member(138, -1, -1, 141, -3, -28, 7, 7, 5, 5, 40);
        b.member(141, -3, -28, 163, -6, -43, 6, 5, 3, 3, 4);

        // The clear region covers y -3..6, just above the box top at y=-4, inset one block in X
        // and Z.
        b.box(-22, -6, 15, 0, -4, 35, 10).clear(-21, -3, 16, -1, 6, 34);
        b.box(-22, -3, 33, -3, 3, 35, 5);
        b.decor(-17, -3, 32, 35, 0).decor(-14, -3, 32, 39, 0);
        b.decor(-2, -3, 18, 31, 0);
        b.decor(-21, -3, 19, 37, 1);
        b.member(-35, -8, 18, -66, -2, 58, 1.5, 2, 1.5, 2, 18);
        for (int i = 0; i < 6; i++) b.decor(38 + i * 16, 3, 22, 27, 2);

        // The chain runs from z=-175 to the origin and dips to y=-8 between z=-135 and z=-91. The
        // shape and lanes below fill that low stretch.
        b.walk(0, 0, -175, 18, -8, -135, 3);
        b.walk(18, -8, -135, 18, -8, -91, 3);
        b.walk(18, -8, -91, 0, 0, -64, 3);
        b.walk(0, 0, -64, 0, 0, -48, 3);
        b.walk(0, 0, -48, 0, 0, 0, 3);
        b.shape(12, -35, -141, 24, -9, -85, (x, y, z) -> {
            // d is the Z distance to the nearer of z=-124 and z=-102, and floor traces a
            // half-ellipse of radius 9 there: -14 at d=0 and -24 from d=9 on. For example, z=-124,
            // y=-15 returns 1, and z=-113, y=-20 (d=11, floor -24) returns 3.
            double d = Math.min(Math.abs(z + 124), Math.abs(z + 102));
            double floor = -24.0 + 10.0 * Math.sqrt(Math.max(0, 1 - d * d / 81.0));
            if (d < 9 && y < floor) return 1;
            return y >= -11 ? 4 : Math.abs(y - floor) < 2.0 ? 4 : 3;
        });
        // The lanes at x=12 and x=24 are the shape's X edges. Each lane gets 51 decor calls over z
        // -137..-87, with a final argument of 1 or 3, and three 3x7x3 boxes at z -138, -113 and
        // -88.
        for (int lane : new int[]{12, 24}) {
            b.box(lane, -8, -139, lane, -7, -87, 4);
            for (int z = -137; z <= -87; z++) b.decor(lane, -6, z, 48, lane < 18 ? 1 : 3);
            for (int z : new int[]{-138, -113, -88}) b.box(lane - 1, -11, z - 1, lane + 1, -5, z + 1, 5)
                .decor(lane, -4, z, 31, 0);
        }

        // Two chains leave the origin. One passes (-10,-4,22) to (-54,6,20), climbs to
        // (-80,19,-21) and runs on to z=-57. The other goes to x=222 in five segments.
        b.walk(0, 0, 0, -10, -4, 22, 3);
        b.walk(0, 0, 0, 24, -3, 14, 3);
        b.walk(24, -3, 14, 72, -3, 28, 3);
        b.walk(72, -3, 28, 132, -3, 16, 3);
        b.walk(132, -3, 16, 174, -3, 17, 3);
        b.walk(174, -3, 17, 222, -3, 17, 2);
        b.walk(-10, -4, 22, -54, 6, 20, 3);
        b.walk(-54, 6, 20, -80, 19, -21, 3);
        b.walk(-80, 19, -21, -83, 19, -57, 3);
        // The door sits beside the last segment of that chain, which passes x≈-81 at z=-37.
        b.door(-80, 19, -37, 3, true);
        // Both chain junctions, the origin and z=-48, get a three-high base box, a small block or
        // pad above its centre, and a cleared space over it.
        b.box(-3, -2, -3, 3, 0, 3, 10).box(0, 1, 0, 0, 2, 0, 9).clear(-3, 3, -3, 3, 8, 3);
        b.box(-5, -2, -53, 5, 0, -43, 10).box(-1, 1, -49, 1, 1, -47, 4)
            .box(0, 2, -48, 0, 2, -48, 9).clear(-3, 3, -51, 3, 16, -45);
        // This adds five decor calls along z=17, at x 28, 60, 92, 124 and 156.
        for (int x = 28; x <= 156; x += 32) b.decor(x, -2, 17, 31, 0);
    }
}
