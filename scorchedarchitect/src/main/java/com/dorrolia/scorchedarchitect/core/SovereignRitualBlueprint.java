/*
 * Builds three fixed block layouts for a ritual structure and hands them out as unmodifiable
 * lists. Mode 0 is a 34-by-34 sanctum, while modes 1 and 2 share a 17-by-17 foundation topped by a
 * forge or an observatory. Each layout is built once, at class load, by a private instance whose
 * helpers (box, pier, archX, archZ and pillar) all write through at(). at() rejects cells outside
 * the mode's footprint and height. Cells are keyed by coordinate, so a later write replaces an
 * earlier one, and the order of calls in each builder decides which material survives.
 */
package com.dorrolia.scorchedarchitect.core;

import java.util.LinkedHashMap;
import java.util.List;

public final class SovereignRitualBlueprint {
    /**
     * Mode 0 spans -16 to 17, an even-width grid centred on 0.5, so the sanctum mirrors a
     * coordinate q as 1 - q; the other modes span -8 to 8.
     */
    public static int minimum(int mode) { return mode == 0 ? -16 : -8; }
    public static int maximum(int mode) { return mode == 0 ? 17 : 8; }
    public static int clearance(int mode) { return mode == 0 ? 29 : 15; }
    public static int width(int mode) { return maximum(mode) - minimum(mode) + 1; }
    public record Block(int x, int y, int z, String material) {}
    /**
     * Keyed by "x,y,z", so a later put on a cell replaces its material while keeping the position
     * where that cell was first written.
     */
    private final LinkedHashMap<String, Block> blocks = new LinkedHashMap<>();
    private final int mode;
    /**
     * Built during class initialisation, so an out-of-footprint write in any builder makes the
     * class fail to load.
     */
    private static final List<List<Block>> PLANS = List.of(build(0), build(1), build(2));
    /**
     * These equal mode 0's width and clearance, which are the largest of the three modes.
     */
    public static final int WIDTH = 34;
    public static final int MAX_HEIGHT = 29;
    /**
     * Clamps instead of rejecting: -3 yields the sanctum and 7 yields the observatory.
     */
    public static List<Block> blocks(int mode) { return PLANS.get(Math.max(0, Math.min(2, mode))); }

    private void at(int x, int y, int z, String material) {
        // y is checked against clearance exclusively, allowing 0..28 for mode 0 and 0..14
        // otherwise.
        if (x < minimum(mode) || x > maximum(mode) || z < minimum(mode) || z > maximum(mode) || y < 0 || y >= clearance(mode))
            throw new IllegalArgumentException("Ritual outside footprint");
        blocks.put(x + "," + y + "," + z, new Block(x, y, z, material));
    }
    private void box(int x1, int y1, int z1, int x2, int y2, int z2, String material) {
        for (int x = x1; x <= x2; x++) for (int y = y1; y <= y2; y++) for (int z = z1; z <= z2; z++) at(x, y, z, material);
    }
    private SovereignRitualBlueprint(int mode) { this.mode = mode; }
    private static List<Block> build(int mode) {
        var b = new SovereignRitualBlueprint(mode);
        if (mode == 0) b.sanctum();
        else { b.foundation(mode); if (mode == 1) b.forge(); else b.observatory(); }
        return List.copyOf(b.blocks.values());
    }
    private void foundation(int mode) {
        for (int x = -8; x <= 8; x++) for (int z = -8; z <= 8; z++) {
            int edge = Math.max(Math.abs(x), Math.abs(z));
            String floor = mode == 2 ? "smooth_quartz" : mode == 1 ? "polished_andesite" : "polished_blackstone_bricks";
            if (edge < 8) floor = mode == 2 ? "deepslate_tiles" : "deepslate_bricks";
            if (edge == 6 || edge == 2) floor = mode == 2 ? "cut_copper" : "polished_blackstone";
            // Later rules override earlier ones. (0,6) passes through deepslate and the ring-6
            // trim before ending as cut_copper, while (0,2) keeps the ring-2 trim because the axis
            // rule needs edge above 2.
            if ((x == 0 || z == 0) && edge > 2 && edge < 8) floor = "cut_copper";
            at(x, 0, z, floor);
        }
        // Skipping |q| <= 2 leaves a five-cell opening in the middle of each side, and q stops at
        // 7, so the corners stay open.
        for (int s : new int[]{-1, 1}) for (int q = -7; q <= 7; q++) if (Math.abs(q) > 2) {
            at(s * 8, 1, q, mode == 2 ? "smooth_quartz" : "polished_blackstone_bricks");
            at(q, 1, s * 8, mode == 2 ? "smooth_quartz" : "polished_blackstone_bricks");
        }
        box(-2, 1, -2, 2, 1, 2, mode == 2 ? "smooth_quartz" : "polished_blackstone_bricks");
        for (int s : new int[]{-1, 1}) {
            box(-1, 1, s * 3, 1, 1, s * 3, "polished_blackstone_brick_stairs:" + (s > 0 ? "north" : "south"));
            box(s * 3, 1, -1, s * 3, 1, 1, "polished_blackstone_brick_stairs:" + (s > 0 ? "west" : "east"));
        }
        box(-1, 2, -1, 1, 2, 1, mode == 1 ? "iron_block" : "chiseled_polished_blackstone");
        at(0, 3, 0, mode == 1 ? "anvil" : "lodestone");
    }
    /**
     * Places a 3x3 base at y=1..2, a shaft up to h with x-side flanks up to h-1, a 3x3 cap at h
     * and cut_copper at h+1.
     */
    private void pier(int x, int z, int h, boolean light) {
        box(x - 1, 1, z - 1, x + 1, 2, z + 1, light ? "smooth_quartz" : "polished_blackstone_bricks");
        box(x, 3, z, x, h, z, light ? "smooth_quartz" : "polished_basalt");
        for (int y = 3; y < h; y++) {
            at(x - 1, y, z, light ? "cut_copper" : "chiseled_polished_blackstone");
            at(x + 1, y, z, light ? "cut_copper" : "chiseled_polished_blackstone");
        }
        box(x - 1, h, z - 1, x + 1, h, z + 1, light ? "smooth_quartz" : "polished_blackstone_bricks");
        at(x, h + 1, z, "cut_copper");
    }
    /**
     * Mode 0 uses a pointed (1 - norm)^0.75 profile and other modes an elliptical one; both rise
     * from spring at the ends to spring + rise in the middle.
     */
    private void archX(int x1, int x2, int z, int spring, int rise, String material) {
        double mid = (x1 + x2) / 2.0, radius = (x2 - x1) / 2.0;
        for (int x = x1; x <= x2; x++) {
            double norm = Math.abs(x - mid) / radius;
            int h = spring + (int) Math.round(rise * (mode == 0 ? Math.pow(1 - norm, .75) : Math.sqrt(Math.max(0, 1 - norm * norm))));
            // previous is the height one cell further out, and filling from the lower of the two
            // up to h+1 closes gaps on steep parts. For archX(-6, 6, z, 7, 5) outside mode 0, x=5
            // gives h=10 and previous 7, filling y=7..11, while x=0 fills only y=12..13.
            int previous = spring + (int) Math.round(rise * (mode == 0 ? Math.pow(1 - Math.min(radius, Math.abs(x - mid) + 1) / radius, .75) : Math.sqrt(Math.max(0, 1 - Math.pow(Math.min(radius, Math.abs(x - mid) + 1) / radius, 2)))));
            for (int y = Math.min(h, previous); y <= h + 1; y++) at(x, y, z, material);
        }
    }
    private void archZ(int z1, int z2, int x, int spring, int rise, String material) {
        double mid = (z1 + z2) / 2.0, radius = (z2 - z1) / 2.0;
        for (int z = z1; z <= z2; z++) {
            double norm = Math.abs(z - mid) / radius;
            int h = spring + (int) Math.round(rise * (mode == 0 ? Math.pow(1 - norm, .75) : Math.sqrt(Math.max(0, 1 - norm * norm))));
            int previous = spring + (int) Math.round(rise * (mode == 0 ? Math.pow(1 - Math.min(radius, Math.abs(z - mid) + 1) / radius, .75) : Math.sqrt(Math.max(0, 1 - Math.pow(Math.min(radius, Math.abs(z - mid) + 1) / radius, 2)))));
            for (int y = Math.min(h, previous); y <= h + 1; y++) at(x, y, z, material);
        }
    }
    /**
     * When turn is set, rotates the offset a quarter turn about the 2x2 base's centre:
     * (0,0)→(1,0)→(1,1)→(0,1), and (-1,-1)→(2,-1).
     */
    private void pillar(int x, int z, int dx, int y, int dz, boolean turn, String material) {
        if (turn) { int next = 1 - dz; dz = dx; dx = next; }
        at(x + dx, y, z + dz, material);
    }

    private void sanctum() {
        for (int x = -16; x <= 17; x++) for (int z = -16; z <= 17; z++) {
            at(x, 0, z, "polished_blackstone_bricks");
            int edge = Math.min(Math.min(x + 16, 17 - x), Math.min(z + 16, 17 - z));
            // Channel cells are three wide around x=-8 and x=9 and run over z -13..-7 and 8..14.
            // They get magma at y=0 and no y=1 layer, so they sit one lower than the floor around
            // them.
            boolean channel = (Math.abs(x + 8) <= 1 || Math.abs(x - 9) <= 1) && Math.abs(z - 0.5) > 7 && Math.abs(z - 0.5) < 14;
            if (channel) at(x, 0, z, "magma_block");
            else at(x, 1, z, edge == 0 || edge == 3 ? "polished_blackstone_bricks" : edge == 1 ? "polished_blackstone" : "deepslate_tiles");
        }
        for (int q = -4; q <= 5; q++) { at(q, 1, 17, "polished_blackstone_brick_stairs:north"); at(-16, 1, q, "polished_blackstone_brick_stairs:east"); at(17, 1, q, "polished_blackstone_brick_stairs:west"); }
        // These y=1 rows cross the channels at z=-10 and z=11.
        for (int q : new int[]{-10, 11}) { box(-10, 1, q, -6, 1, q, "polished_blackstone_bricks"); box(7, 1, q, 11, 1, q, "polished_blackstone_bricks"); }
        box(-4, 2, -4, 5, 2, 5, "polished_blackstone_bricks");
        box(-3, 3, -3, 4, 3, 4, "deepslate_tiles");
        for (int s : new int[]{-1, 1}) {
            int near = s < 0 ? -5 : 6, far = s < 0 ? -4 : 5;
            box(-2, 2, near, 3, 2, near, "polished_blackstone_brick_stairs:" + (s < 0 ? "south" : "north"));
            box(-2, 3, far, 3, 3, far, "polished_blackstone_brick_stairs:" + (s < 0 ? "south" : "north"));
            box(near, 2, -2, near, 2, 3, "polished_blackstone_brick_stairs:" + (s < 0 ? "east" : "west"));
            box(far, 3, -2, far, 3, 3, "polished_blackstone_brick_stairs:" + (s < 0 ? "east" : "west"));
        }
        box(-1, 4, -1, 2, 4, 2, "chiseled_polished_blackstone");
        box(0, 5, 0, 1, 5, 1, "lodestone");

        // When x and z share a sign, turn moves the two accent cells from (-1,-1) and (2,2) to
        // (2,-1) and (-1,2).
        for (int x : new int[]{-7, 7}) for (int z : new int[]{-7, 7}) {
            box(x - 1, 2, z - 1, x + 2, 2, z + 2, "cut_copper");
            box(x, 2, z, x + 1, 2, z + 1, "polished_blackstone");
            pillar(x, z, -1, 2, -1, x * z > 0, "chiseled_polished_blackstone");
            pillar(x, z, 2, 2, 2, x * z > 0, "chiseled_polished_blackstone");
        }

        for (int x : new int[]{-13, 13}) for (int z : new int[]{-11, 11}) {
            box(x - 2, 2, z - 2, x + 3, 3, z + 3, "polished_blackstone_bricks");
            box(x - 1, 4, z - 1, x + 2, 5, z + 2, "polished_blackstone");
            boolean turn = x * z > 0;
            for (int y = 6; y <= 22; y++) {
                // Java's % keeps the sign, so y=6 gives -1 and the bands fall only at y=7, 12, 17
                // and 22.
                boolean band = (y - 7) % 5 == 0;
                for (int dx = 0; dx <= 1; dx++) for (int dz = 0; dz <= 1; dz++)
                    pillar(x, z, dx, y, dz, turn, band && dx != dz ? "shroomlight" : "polished_basalt");
                pillar(x, z, -1, y, 0, turn, band ? "cut_copper" : "chiseled_polished_blackstone");
                pillar(x, z, 2, y, 1, turn, band ? "cut_copper" : "chiseled_polished_blackstone");
                pillar(x, z, 0, y, -1, turn, band ? "cut_copper" : "polished_blackstone");
                pillar(x, z, 1, y, 2, turn, band ? "cut_copper" : "polished_blackstone");
            }
            for (int dx = -1; dx <= 2; dx++) for (int dz = -1; dz <= 2; dz++) pillar(x, z, dx, 23, dz, turn, "polished_blackstone_bricks");
            for (int dx = -2; dx <= 3; dx++) for (int dz = -2; dz <= 3; dz++)
                if ((dx == -2 || dx == 3) && (dz == -2 || dz == 3)) continue;
                else pillar(x, z, dx, 24, dz, turn, "polished_blackstone_bricks");
            box(x, 25, z, x + 1, 26, z + 1, "cut_copper");
        }
        for (int sx : new int[]{-1, 1}) for (int sz : new int[]{-1, 1}) for (int d = 5; d <= 9; d++) {
            // 1 - d mirrors d about 0.5, giving four diagonal copper runs.
            int x = sx < 0 ? 1 - d : d, z = sz < 0 ? 1 - d : d;
            at(x, 1, z, "cut_copper");
        }
        for (int s : new int[]{-16, 17}) for (int q = -14; q <= 15; q++) if (q < -4 || q > 5) {
            at(s, 2, q, "polished_blackstone_bricks"); at(q, 2, s, "polished_blackstone_bricks");
            // The distance is mirrored before the test, so caps land at q = -11, -7, 8 and 12 on
            // each side.
            if ((q <= 0 ? 1 - q : q) % 4 == 0) { at(s, 3, q, "cut_copper"); at(q, 3, s, "cut_copper"); }
        }
        for (int[] c : new int[][]{{-8, -13}, {9, -13}, {-8, 14}, {9, 14}}) {
            int x = c[0], z = c[1];
            box(x - 2, 2, z - 2, x + 2, 2, z + 2, "polished_blackstone_bricks"); box(x - 1, 2, z - 1, x + 1, 2, z + 1, "shroomlight");
            for (int a = -2; a <= 2; a++) for (int b = -2; b <= 2; b++)
                if ((Math.abs(a) == 2 || Math.abs(b) == 2) && !(b == (z < 0 ? 2 : -2) && Math.abs(a) <= 1)) at(x + a, 3, z + b, "chiseled_polished_blackstone");
        }
        box(-4, 2, -16, 5, 3, -14, "polished_blackstone_bricks");
        box(-2, 4, -16, 3, 5, -15, "chiseled_polished_blackstone");
        for (int x : new int[]{-4, 5}) { box(x, 4, -15, x, 8, -15, "polished_basalt"); at(x, 9, -15, "shroomlight"); at(x, 10, -15, "cut_copper"); }
    }
    private void forge() {
        for (int s : new int[]{-1, 1}) {
            // On z=-8 this base replaces the foundation's wall cells at y=1.
            box(s * 5 - 2, 1, -8, s * 5 + 2, 2, -4, "polished_blackstone_bricks");
            box(s * 5 - 1, 3, -7, s * 5 + 1, 12, -5, "polished_basalt");
            // The copper bands overwrite four basalt layers of the chimney.
            for (int y : new int[]{3, 6, 9, 12}) box(s * 5 - 1, y, -7, s * 5 + 1, y, -5, "cut_copper");
            at(s * 5, 13, -6, "campfire");
            box(s * 5 - 1, 3, -4, s * 5 + 1, 7, -4, "iron_block");
            box(s * 5, 3, -4, s * 5, 6, -4, "shroomlight");
            for (int z : new int[]{0, 5}) { box(s * 6 - 1, 1, z - 1, s * 6 + 1, 2, z + 1, "polished_blackstone_bricks"); box(s * 6, 3, z, s * 6, 8, z, "iron_block"); at(s * 6, 9, z, "cut_copper"); }
            // The beam replaces the iron at y=8 of both columns.
            box(s * 6, 8, -5, s * 6, 8, 5, "cut_copper");
            for (int z = -4; z <= 4; z++) at(s * 4, 0, z, "copper_block");
            box(s * 5 - 1, 1, 3, s * 5 + 1, 2, 4, "polished_blackstone_bricks");
            at(s * 5, 3, 3, "blast_furnace"); at(s * 5, 3, 4, "smithing_table");
        }
        box(-3, 1, -7, 3, 10, -6, "polished_blackstone_bricks"); box(-2, 3, -5, 2, 7, -5, "shroomlight");
        for (int x = -2; x <= 2; x++) for (int y = 3; y <= 7; y++) if (x % 2 == 0 || y == 5) at(x, y, -4, "iron_bars");
        box(-3, 8, -5, 3, 8, -4, "cut_copper");
        // At x=±6 this row replaces the copper caps of the z=0 columns with bricks.
        box(-6, 9, 0, 6, 9, 0, "polished_blackstone_bricks"); box(-5, 10, 0, 5, 10, 0, "cut_copper");
        // The posts overwrite the foundation's stair rows at x=±3, y=1.
        for (int s : new int[]{-1, 1}) { box(s * 3, 1, -1, s * 3, 6, 1, "polished_basalt"); at(s * 3, 7, 0, "cut_copper"); }
        for (int x = -2; x <= 2; x++) at(x, 0, 5, "copper_block");
    }
    private void observatory() {
        for (int x : new int[]{-6, 6}) for (int z : new int[]{-5, 0, 5}) {
            pier(x, z, 6, true); at(x, 7, z, "sea_lantern"); at(x, 8, z, "cut_copper");
        }
        for (int s : new int[]{-1, 1}) {
            archZ(-5, 0, s * 6, 5, 1, "smooth_quartz"); archZ(0, 5, s * 6, 5, 1, "smooth_quartz");
            // This band covers the lanterns at y=7, so the next line has to restore them.
            box(s * 6 - 1, 7, -5, s * 6 + 1, 7, 5, "smooth_quartz");
            for (int z : new int[]{-5, 0, 5}) at(s * 6, 7, z, "sea_lantern");
            for (int z = -4; z <= 4; z++) at(s * 7, 8, z, "cut_copper");
            box(s * 4, 1, -3, s * 4, 1, 3, "smooth_quartz");
        }
        // At x=±6 these arches write y=7..8 over the pier tops, and archZ on the next line
        // rewrites those cells as cut_copper.
        archX(-6, 6, -5, 7, 5, "smooth_quartz"); archX(-6, 6, 5, 7, 5, "smooth_quartz");
        for (int x : new int[]{-6, 6}) archZ(-5, 5, x, 7, 4, "cut_copper");
        for (int x : new int[]{-3, 3}) for (int z : new int[]{-3, 3}) { at(x, 1, z, "smooth_quartz"); at(x, 2, z, "sea_lantern"); at(x, 3, z, "cut_copper"); }
        // x % 2 is -1 for negative odd x, so odd columns on both sides get bookshelves.
        for (int x = -4; x <= 4; x++) { at(x, 1, -7, "smooth_quartz"); at(x, 2, -7, x % 2 == 0 ? "chiseled_quartz_block" : "bookshelf"); }
        at(-3, 3, -7, "lectern"); at(3, 3, -7, "amethyst_block");
    }
}
