package com.dorrolia.scorchedarchitect.world;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Box data of the architectural decor blocks, keyed by profile and variant (for example
 * "ashlar_cornice_top_inner_left"). Each box is {x1, y1, z1, x2, y2, z2} in sixteenths of a block,
 * drawn for the north-facing state; ArchitecturalBlock turns them for the other facings.
 */
final class ArchitecturalGeometry {
    private static final Map<String, double[][]> BOXES = new HashMap<>();

    static {
        // Mounted blocks are drawn standing on the floor; the ceiling form flips them upside down
        // and the wall form lays them against the back (south) face, which the block faces away from.
        mounted("ashlar_capital", new double[][]{
                {0, 0, 0, 16, 4, 16}, {2, 4, 2, 14, 8, 14}, {4, 8, 4, 12, 16, 12}});
        mounted("surveyors_mark", new double[][]{
                {2, 0, 2, 14, 1, 14}, {7, 1, 4, 9, 2, 12}, {4, 1, 7, 12, 2, 9}});
        mounted("bearing_housing", new double[][]{
                {2, 0, 2, 14, 3, 14}, {4, 3, 4, 12, 10, 12}, {6, 10, 6, 10, 13, 10}});
        mounted("vent_grille", new double[][]{
                {1, 0, 1, 15, 2, 15}});
        mounted("surveyor_lamp", new double[][]{
                {5, 0, 5, 11, 2, 11}, {7, 2, 7, 9, 8, 9}, {5, 8, 5, 11, 13, 11}});
        // The cornice is solid on its high (south) side, like a stair, and a thin moulding caps the
        // low quadrants. Quadrants: 0 north-west, 1 north-east, 2 south-west, 3 south-east.
        for (boolean top : new boolean[]{true, false}) {
            String half = top ? "top" : "bottom";
            cornice(half + "_straight", top, 2, 3);
            cornice(half + "_inner_left", top, 1, 2, 3);
            cornice(half + "_inner_right", top, 0, 2, 3);
            cornice(half + "_outer_left", top, 3);
            cornice(half + "_outer_right", top, 2);
        }
        double[] mouth = {6, 6, 4, 10, 9, 5};
        put("organ_pipe_shaft", new double[][]{{5, 0, 5, 11, 16, 11}});
        put("organ_pipe_crown", new double[][]{{5, 0, 5, 11, 13, 11}, {4, 13, 4, 12, 16, 12}});
        put("organ_pipe_foot", new double[][]{{6, 0, 6, 10, 4, 10}, {5, 4, 5, 11, 16, 11}, mouth});
        put("organ_pipe_single", new double[][]{{6, 0, 6, 10, 4, 10}, {5, 4, 5, 11, 13, 11},
                {4, 13, 4, 12, 16, 12}, mouth});
        // A joined side runs to the block edge so a row of consoles reads as one desk. Left is west
        // for the north-facing console.
        for (int joined = 0; joined < 4; joined++) {
            boolean left = (joined & 1) != 0, right = (joined & 2) != 0;
            double x1 = left ? 0 : 1, x2 = right ? 16 : 15;
            put("organ_console_" + (!left && !right ? "single" : "joined_" + (left ? "left" : "") + (right ? "right" : "")),
                    new double[][]{{x1, 0, 4, x2, 10, 16}, {x1, 10, 2, x2, 12, 12}, {x1, 10, 12, x2, 16, 16}});
        }
    }

    private ArchitecturalGeometry() {}

    /** Never null: every key an ArchitecturalBlock state can name has an entry. */
    static double[][] boxes(String key) {
        double[][] boxes = BOXES.get(key);
        if (boxes == null) throw new IllegalArgumentException("No architectural geometry for " + key);
        return boxes;
    }

    private static void put(String key, double[][] boxes) {
        BOXES.put(key, boxes);
    }

    private static void mounted(String profile, double[][] floor) {
        double[][] ceiling = new double[floor.length][], wall = new double[floor.length][];
        for (int i = 0; i < floor.length; i++) {
            double[] b = floor[i];
            ceiling[i] = new double[]{b[0], 16 - b[4], b[2], b[3], 16 - b[1], b[5]};
            // Height off the mount becomes depth out of the back face: y runs toward the north.
            wall[i] = new double[]{b[0], b[2], 16 - b[4], b[3], b[5], 16 - b[1]};
        }
        put(profile + "_floor", floor);
        put(profile + "_ceiling", ceiling);
        put(profile + "_wall", wall);
    }

    private static void cornice(String variant, boolean top, int... solid) {
        List<double[]> boxes = new ArrayList<>();
        for (int q = 0; q < 4; q++) {
            double x = (q & 1) * 8, z = (q >> 1) * 8;
            boolean full = false;
            for (int s : solid) full |= s == q;
            double y1 = full ? 8 : 12, y2 = 16;
            boxes.add(top ? new double[]{x, y1, z, x + 8, y2, z + 8}
                    : new double[]{x, 16 - y2, z, x + 8, 16 - y1, z + 8});
        }
        put("ashlar_cornice_" + variant, boxes.toArray(double[][]::new));
    }
}
