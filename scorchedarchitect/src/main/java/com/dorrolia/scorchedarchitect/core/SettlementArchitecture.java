/*
 * Maps a point in a settlement ruin column to a block material and facing by reading per-kind
 * monument plans. Twelve kinds, each in a damaged and a restored form, are built once into PLANS
 * when the class loads. at fills a per-thread cache with the role bytes of both forms for the
 * column. orientation and span call at first so the cache holds their column, then read those same
 * bytes. foundation bypasses the cache and the terrain cuts and reads the restored plan directly.
 */
package com.dorrolia.scorchedarchitect.core;

public final class SettlementArchitecture {
    /**
     * Indexed [kind][restored ? 1 : 0]; kind is reduced with floorMod to 0..11 before every
     * lookup.
     */
    private static final MonumentPlan[][] PLANS = new MonumentPlan[12][2];
    /**
     * Each thread keeps its own Sample, so filling and reading the buffers needs no locking; a
     * sample remembers only the last column it was filled for.
     */
    private static final ThreadLocal<Sample> CACHE = ThreadLocal.withInitial(Sample::new);

    static {
        for (int k = 0; k < 12; k++) for (int r = 0; r < 2; r++) PLANS[k][r] = build(k, r != 0);
    }

    private SettlementArchitecture() {
    }

    public static ArenaLayout.Material at(VoyageLayout.Column column, int y, boolean restored) {
        // Height relative to the ruin floor; the buffers cover -64 through 242, which is 307
        // entries, stored at index above + 64.
        int above = y - column.ruin().floor();
        if (above < -64 || above > 242) return null;
        Sample sample = CACHE.get();
        // Identity check: only the very same Column instance hits the cache, and an equal but
        // distinct one refills it. Both forms are filled together, so changing only restored never
        // refills.
        if (sample.column != column) {
            sample.column = column;
            int kind = Math.floorMod(column.ruin().kind(), 12);
            // Seed bit 4 mirrors the plan across u; orientation undoes the mirror on the turn.
            int u = (column.ruin().seed() & 4L) == 0L ? column.u() : -column.u();
            for (int r = 0; r < 2; r++) {
                PLANS[kind][r].column(u, column.v(), sample.data[r]);
                // River columns skip the terrain cuts; other columns let the plan trim against
                // local ground heights from VoyageArchitecture.
                if (!column.river()) PLANS[kind][r].supportTerrainCuts(u, column.v(), sample.data[r], (x, z) -> VoyageArchitecture.localGround(column, x, z));
            }
        }
        // Low six bits hold the role, the top two bits the quarter turn.
        int role = Byte.toUnsignedInt(sample.data[restored ? 1 : 0][above - -64]) & 63;
        // Role 0 yields no material, and role 42 yields none in river columns. Example: above = 0
        // reads index 64.
        if (role == 0 || role == 42 && column.river()) return null;
        // Passes the column's own u, not the mirrored u used to read the plan.
        return CivilizationMonuments.material(role, column.u(), above, column.v(), restored);
    }

    public static int orientation(VoyageLayout.Column column, int y, boolean restored) {
        int above = y - column.ruin().floor();
        if (above < -64 || above > 242) return 0;
        // Called only to refill the cache for this column; its material is discarded.
        at(column, y, restored);
        int turn = Byte.toUnsignedInt(CACHE.get().data[restored ? 1 : 0][above - -64]) >> 6;
        // A mirrored plan reverses rotation: turn 1 becomes floorMod(-1, 4) = 3, while 0 and 2
        // stay the same.
        return (column.ruin().seed() & 4L) == 0L ? turn : Math.floorMod(-turn, 4);
    }

    public static int span(VoyageLayout.Column column) {
        // The floor height gives above = 0, which is always in range, so this call always leaves
        // the cache filled before span reads both buffers.
        at(column, column.ruin().floor(), false);
        return MonumentPlan.span(CACHE.get().data);
    }

    public static boolean foundation(VoyageLayout.Ruin ruin, int u, int v) {
        // Uses a fresh buffer, so the thread's cached column stays intact; no terrain cuts are
        // applied here.
        byte[] column = new byte[307];
        PLANS[Math.floorMod(ruin.kind(), 12)][1].column((ruin.seed() & 4L) == 0L ? u : -u, v, column);
        // Index 64 is floor level (above = 0); the result is true when the restored plan has a
        // role there other than 0 or 1.
        return column[64] != 0 && column[64] != 1;
    }

    private static void tower(MonumentPlan.Builder b, int x, int base, int z, int radius, int height) {
        CivilizationTower.build(b, x, base, z, radius, height);
    }

    /**
     * Returns a sealed plan for one kind in one form; kinds above 10 fall to default, which serves
     * kind 11. The steps run in order: the kind's layout, damage for the unrestored form,
     * SettlementAccess, sealWalks, and then the gate.
     */
    private static MonumentPlan build(int kind, boolean restored) {
        MonumentPlan.Builder b = new MonumentPlan.Builder();
        switch (kind) {
            case 0 -> {
                b.hall(-13, 0, 3, 19, 31, 20, true).hall(24, 4, 20, 16, 14, 16, true);
                b.stair(24, 0, -1, 3, 4, 0, 1).shelf(-13, 1, 29, 11);
                // z = -19, -9, 1, 11, 21: five boxes, each spanning six blocks in z.
                for (int z = -19; z < 22; z += 10) b.box(-27, 1, z, -22, 2, z + 5, 13).box(-27, 3, z, -27, 3, z + 5, 17);
                b.table(-6, 1, -12, 5, 3).table(-6, 1, 7, 5, 3);
                for (int z = -16; z <= 15; z += 15) b.post(16, 0, z, 2, 11).post(36, 0, z, 2, 11).box(14, 12, z - 7, 38, 13, z + 7, 6);
                b.box(25, 1, -13, 34, 2, -11, 13).box(25, 3, -13, 25, 3, -13, 9);
            }
            case 1 -> {
                tower(b, 15, 0, 18, 18, 38);
                b.hall(-26, 0, 9, 12, 25, 20, true).shelf(-26, 1, 30, 7);
                for (int i = 0; i < 3; i++) {
                    int x = -18 + i * 19;
                    b.ring(x, 8.0, -22.0, 6.0, 1.3, 2.0, 0.22 * i, 0.2, 0.0, Math.PI * 2, 7).box(x - 2, 0, -24, x + 2, 2, -20, 5);
                }
                b.table(-26, 1, -7, 7, 3).box(-10, 0, -1, 11, 0, 5, 10).arch(0, 1, -33, 9, 9, 3, 3, true);
            }
            case 2 -> {
                tower(b, 0, 0, 0, 18, 64);
                b.hall(-30, -4, 19, 12, 19, 17, true).stair(-18, -4, 1, 3, 4, 1, 0).box(-2, 64, -2, 2, 65, 2, 9);
                b.shelf(-30, -3, 34, 7).table(-32, -3, 13, 4, 2).box(20, 30, -6, 36, 31, 7, 10).box(36, 32, -6, 36, 33, 7, 4);
                b.post(35, 0, 5, 2, 30);
            }
            case 3 -> {
                tower(b, -25, 0, -22, 17, 58);
                tower(b, 25, 0, -22, 17, 67);
                b.arch(0, 0, -22, 10, 18, 4, 6, true).hall(0, 5, 30, 32, 13, 23, true).stair(0, 0, 7, 4, 5, 0, 1);
                for (int side : new int[]{-1, 1}) {
                    b.box(side * 40 - 2, -64, -14, side * 40 + 2, 19, 27, 3).box(side * 40 - 4, 20, -14, side * 40 + 4, 21, 27, 10);
                    b.box(side * 43, 22, -14, side * 43, 23, 27, 4);
                }
                b.shelf(0, 6, 39, 23).table(-15, 6, 25, 7, 3).table(15, 6, 25, 7, 3).box(-6, 0, 14, 6, 0, 23, 10).box(-5, 1, 17, 5, 1, 18, 13);
            }
            case 4 -> {
                b.hall(-24, 0, 0, 13, 21, 20, true);
                tower(b, 6, 0, 15, 12, 39);
                b.box(6, 38, -6, 30, 39, 6, 10).box(30, 40, -6, 30, 41, 6, 4).shelf(-24, 1, 16, 8).table(-24, 1, -8, 5, 3).box(-9, 0, 9, 2, 0, 15, 10);
                // x = -69, -21, 27, 75 gives four arches, with a top course only in the restored
                // form.
                for (int x = -69; x <= 75; x += 48) {
                    b.arch(x, 0, -33, 18, 12, 4, 4, true).box(x - 23, 34, -38, x + 23, 36, -28, 4);
                    if (restored) b.box(x - 23, 37, -37, x + 23, 37, -29, 10);
                }
            }
            case 5 -> {
                for (int x = -48; x <= 48; x += 48) {
                    b.arch(x, -18, 0, 18, 13, 4, 6, true);
                    b.box(x - 23, 16, -7, x + 23, 18, 7, 10).box(x - 23, 19, -7, x + 23, 20, -7, 4).box(x - 23, 19, 7, x + 23, 20, 7, 4);
                }
                b.stair(-72, 0, 0, 4, 16, 1, 0).stair(72, 0, 0, 4, 16, -1, 0).hall(-41, 0, 27, 13, 13, 16, true).table(-41, 1, 28, 4, 3);
                // Kind 5 carries its own damage here, and the shared damage block below skips it.
                if (!restored) b.clear(8, 10, -10, 30, 24, 10).debris(21, -11, 10, 17, 14, 9).beam(7.0, 17.0, -3.0, 31.0, -3.0, 3.0, 2.0, 13);
            }
            case 6 -> {
                // The wall radius is 23 up to y = 8 and then shrinks by 0.4 per block. At y = 24
                // it is 16.6: the shell between 13.6 and 16.6 gets 4 because 24 % 12 < 2, and the
                // inside gets 1.
                b.shape(-24, 0, -24, 24, 45, 24, (x, y, z) -> {
                    double ring = Math.hypot(x, z), wall = 23 - Math.max(0, y - 8) * .4;
                    return ring <= wall && ring >= wall - 3 ? y % 12 < 2 ? 4 : 3 : ring < wall - 3 ? 1 : 0;
                });
                b.box(-20, -3, -20, 20, 0, 20, 10).clear(-5, 1, -26, 5, 11, -13).arch(0, 1, -23, 5, 6, 3, 3, true);
                b.hall(38, 0, 7, 12, 22, 18, true).box(24, 0, 2, 30, 0, 12, 10).table(38, 1, 5, 7, 4);
                b.box(-3, 0, -44, 3, 0, -24, 14).box(-2, 0, -8, 2, 0, 8, 18).shelf(38, 1, 25, 8);
                for (int x = -13; x <= 13; x += 13) b.box(x - 3, 1, 10, x + 3, 3, 16, 13);
            }
            case 7 -> {
                b.hall(-25, 0, -23, 14, 17, 20, true).hall(24, 4, -26, 15, 13, 22, true);
                b.hall(-22, -3, 24, 18, 13, 17, true).hall(27, 2, 22, 12, 18, 19, true);
                b.stair(23, 0, -4, 3, 4, 0, -1).stair(-22, -3, 5, 3, 3, 0, -1).stair(25, 0, 0, 3, 2, 0, 1);
                b.ring(0.0, 2.0, 0.0, 5.0, 1.5, 2.0, 0.0, Math.PI / 2, 0.0, Math.PI * 2, 4).box(-3, 0, -3, 3, 0, 3, 14);
                b.table(-25, 1, -23, 5, 3).table(24, 5, -24, 4, 2).table(-23, -2, 24, 5, 3).table(26, 3, 22, 4, 3);
                b.shelf(-25, 1, -10, 8).box(-36, 1, -35, -30, 2, -30, 13).box(-28, 1, -35, -22, 2, -30, 13);
            }
            case 8 -> {
                for (int x = -72; x <= 72; x += 24) {
                    // Arch heights cycle 12, 15, 18: x = -72 gives index 0, -48 gives 1, -24 gives
                    // 2, and 0 wraps back to 0.
                    b.arch(x, 0, 0, 9, 12 + ((x + 72) / 24 % 3) * 3, 3, 3, false).box(x - 11, 0, -5, x + 11, 0, 5, 10);
                    for (int side : new int[]{-1, 1}) b.box(x - 5, 0, side * 17 - 2, x + 5, 2, side * 17 + 2, 2).box(x - 5, 3, side * 17 - 2, x + 5, 3, side * 17 + 2, 17);
                }
                b.hall(38, 0, 37, 17, 12, 17, true).shelf(38, 1, 45, 9);
            }
            case 9 -> {
                tower(b, 0, 0, 0, 19, 68);
                b.hall(32, 0, 21, 13, 24, 21, true).box(17, 34, -8, 41, 35, 8, 10).box(41, 36, -8, 41, 37, 8, 4).post(39, 0, 6, 2, 34);
                b.ring(31.0, 41.0, 0.0, 5.0, 1.2, 2.0, 0.3, 0.0, 0.0, Math.PI * 2, 7).beam(0.0, 68.0, 0.0, 0.0, 77.0, 0.0, 1.0, 7).beam(-8.0, 74.0, 0.0, 8.0, 74.0, 0.0, 1.0, 4);
                b.shelf(32, 1, 40, 9).table(31, 1, 17, 6, 3);
            }
            case 10 -> {
                for (int row = 0; row < 6; row++) {
                    int z = 8 + row * 4;
                    b.box(-24, row, z, 24, row, z + 2, 10).box(-24, row + 1, z + 1, -4, row + 1, z + 2, 13).box(4, row + 1, z + 1, 24, row + 1, z + 2, 13);
                }
                for (int x = -28; x <= 28; x += 14) b.post(x, 0, 35, 2, 25).arch(x, 3, 35, 5, 12, 2, 2, true);
                b.hall(-39, 0, 3, 10, 21, 18, true).hall(39, 0, 8, 10, 16, 22, true);
                b.box(-12, 0, -8, 12, 1, 3, 10).box(-8, 2, -5, 8, 2, -2, 13);
                // x = -7, -4, -1, 2, 5; each post rises to 10 + |x|, so x = -7 tops out at 17.
                for (int x = -7; x <= 7; x += 3) b.box(x, 3, -3, x, 10 + Math.abs(x), -3, 7);
                b.table(38, 1, 7, 4, 3).shelf(-39, 1, 18, 6);
            }
            default -> {
                b.hall(0, 0, 0, 45, 16, 21, true).hall(28, 0, 31, 16, 12, 17, true);
                for (int x = -35; x < 36; x += 12) {
                    b.box(x - 4, 1, 10, x + 4, 2, 12, 13).box(x - 4, 1, -12, x + 4, 2, -10, 13);
                    // Java % keeps the sign, so of -35, -23, -11, 1, 13, 25 only 1 and 25 give 1.
                    if (x % 24 == 1) b.box(x, 3, 13, x, 3, 13, 9);
                }
                b.table(-12, 1, 0, 10, 3).table(19, 1, 0, 9, 3).shelf(27, 1, 39, 11);
                b.box(-39, 0, 19, -16, 0, 32, 10).arch(-27, 0, 30, 8, 8, 2, 2, true).shelf(-27, 1, 21, 8);
            }
        }
        if (!restored && kind != 5) {
            // Cuts wherever x > 27 + 8 sin(0.05 z) and y > 19 - 0.06 |z|; at z = 0 that means x
            // above 27 and y above 19.
            b.shape(13, 10, -66, 70, 82, 66, (x, y, z) -> x > 27 + Math.sin(z * .05) * 8 && y > 19 - Math.abs(z) * .06 ? 1 : 0);
            b.debris(37, 1, -4, 19, 12, 7).beam(19.0, 2.0, -14.0, 48.0, 8.0, 7.0, 2.5, 11);
            if (kind == 1) {
                b.clear(-34, 17, 7, -15, 42, 37).debris(-12, 0, 36, 13, 12, 6);
            }
            if (kind == 2) {
                b.clear(1, 43, -23, 23, 72, 5).debris(24, 0, -14, 13, 15, 8);
            }
        }
        SettlementAccess.apply(b, kind);
        b.sealWalks();
        // One gate per kind, indexed by kind 0..11; each row holds x, y, z in plan coordinates.
        int[][] gate = {{-18, 0, 3}, {-31, 0, 9}, {-35, -4, 19}, {-5, 5, 30}, {-29, 0, 0}, {-46, 0, 27},
                {43, 0, 7}, {-30, 0, -23}, {43, 0, 37}, {37, 0, 21}, {-44, 0, 3}, {-6, 0, 0}};
        int x = gate[kind][0], y = gate[kind][1], z = gate[kind][2];
        // Example for kind 0 at (-18, 0, 3): a role-10 pad from (-20, -2, 1) to (-16, 0, 5), with
        // cleared space from y 1 to 5 above it.
        b.box(x - 2, y - 2, z - 2, x + 2, y, z + 2, 10).clear(x - 2, y + 1, z - 2, x + 2, y + 5, z + 2);
        b.box(x - 1, y + 1, z, x + 1, y + 1, z, 13).decor(x, y + 2, z, 39, 0).decor(x - 1, y + 2, z, 31, 0).decor(x + 1, y + 1, z + 1, 37, 0);
        return b.build();
    }

    /**
     * Per-thread cache holding the column the buffers were filled for and one 307-entry role
     * buffer per form.
     */
    private static final class Sample {
        VoyageLayout.Column column;
        final byte[][] data = {new byte[307], new byte[307]};
    }
}
