/*
 * Lays out the paths and doors of a settlement on a monument plan builder according to a layout
 * kind. apply picks one of twelve fixed layouts. Each layout is built from one or more polylines
 * of integer (x, y, z) points passed to walk, which emits a width-2 walk for every consecutive
 * pair, and then adds doors on those paths. Any other kind adds nothing.
 */
package com.dorrolia.scorchedarchitect.core;

final class SettlementAccess {
    private SettlementAccess() {}

    /** Joins consecutive (x, y, z) points with width-2 walks. */
    private static void walk(MonumentPlan.Builder b, int... points) {
        for (int i = 3; i < points.length; i += 3)
            b.walk(points[i - 3], points[i - 2], points[i - 1], points[i],
                    points[i + 1], points[i + 2], 2);
    }

    /**
     * Kinds 4 and 8 start the main path at (0,0,-106), and the rest at (0,0,-66). Each later
     * polyline in a layout starts at a point lying on an earlier one, so branches join the main
     * path.
     */
    static void apply(MonumentPlan.Builder b, int kind) {
        switch (kind) {
            case 0 -> {
                walk(b, 0,0,-66, 0,0,-39, -13,0,-39, -13,0,3,
                    -13,0,37, 24,4,37, 24,4,20);
                b.door(-13,0,-28,3,true).door(24,4,34,3,true);
            }
            case 1 -> {
                walk(b, 0,0,-66, 0,0,-36, -26,0,-36, -26,0,9,
                    -26,0,36, 15,0,36, 15,0,18);
                b.door(-26,0,-16,3,true).door(15,0,36,3,true);
            }
            case 2 -> {
                walk(b, 0,0,-66, 0,0,-22, 0,0,0);
                walk(b, 0,0,-31, -30,-4,-31, -30,-4,19);
                b.door(-30,-4,0,3,true);
            }
            case 3 -> {
                walk(b, 0,0,-66, 0,0,-22, 0,0,5, 0,5,17, 0,5,30);
                // The same branch and door are built twice, mirrored once to x = -25 and once to x
                // = 25.
                for (int side : new int[]{-1, 1}) {
                    walk(b, 0,0,-49, side * 25,0,-49, side * 25,0,-22);
                    b.door(side * 25,0,-39,3,true);
                }

                b.door(0,5,17,3,true);
            }
            case 4 -> {
                walk(b, 0,0,-106, 0,0,-52, -24,0,-52, -24,0,0,
                    -24,0,26, 6,0,26, 6,0,15);
                b.door(-24,0,-21,3,true).door(6,0,27,3,true);
            }
            case 5 -> {
                // The main path rises from y 0 to 16 between x -72 and -40, runs level to x 48,
                // then drops back to 0 at x 80. This is the only layout whose door is passed
                // false.
                walk(b, 0,0,-66, -82,0,-66, -82,0,0, -72,0,0,
                    -40,16,0, 48,16,0, 80,0,0);
                walk(b, -72,0,0, -59,0,27, -41,0,27);
                b.door(-54,0,27,3,false);
            }
            case 6 -> {
                walk(b, 0,0,-66, 0,0,-23, 0,0,0);
                walk(b, 0,0,-40, 38,0,-40, 38,0,7);
                b.door(38,0,-15,3,true);
            }
            case 7 -> {
                walk(b, 0,0,-66, 0,0,0);
                walk(b, 0,0,-53, -25,0,-53, -25,0,-23);
                walk(b, 0,0,-60, 24,4,-52, 24,4,-26);
                walk(b, 0,0,0, -22,-3,11, -22,-3,24);
                walk(b, 0,0,0, 27,2,4, 27,2,22);
                b.door(-25,0,-40,3,true).door(24,4,-39,3,true)
                        .door(-22,-3,11,3,true).door(27,2,4,3,true);
            }
            case 8 -> {
                walk(b, 0,0,-106, -92,0,-106, -92,0,0, 88,0,0);
                walk(b, 38,0,0, 38,0,37);
                b.door(38,0,25,3,true);
            }
            case 9 -> {
                walk(b, 0,0,-66, 0,0,-23, 0,0,0);
                walk(b, 0,0,-34, 32,0,-34, 32,0,21);
                b.door(32,0,-3,3,true);
            }
            case 10 -> {
                walk(b, 0,0,-66, 0,0,-14, -39,0,-28, -39,0,3);
                walk(b, 0,0,-14, 39,0,-14, 39,0,8);
                walk(b, 0,0,-14, 0,1,3, 0,5,33);
                b.door(-39,0,-18,3,true).door(39,0,-8,3,true);
            }
            case 11 -> {
                walk(b, 0,0,-66, 0,0,-20, 0,0,0,
                    0,0,18, 28,0,18, 28,0,31);
                walk(b, 0,0,18, -27,0,18, -27,0,30);
                b.door(0,0,-16,3,true).door(0,0,16,3,true).door(28,0,19,3,true);
            }
            default -> {}
        }
    }
}
