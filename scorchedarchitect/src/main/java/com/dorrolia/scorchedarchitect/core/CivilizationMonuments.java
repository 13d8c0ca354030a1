/*
 * Gives each ruin column a material for every height in its ruined and restored phases, drawing on
 * prebuilt monument plans. A static initializer builds one MonumentPlan and one RuinMaterialMap
 * per chapter and phase before any lookup runs. at() fills a per-thread cache of both phases' role
 * bytes for a column, drops cells the chapter gives back to terrain, and passes the role to
 * material(). material() asks the chapter's material map first, then maps the role to a fixed
 * material, using a heat field for some ruined surfaces. The private builders lay out individual
 * monuments as calls on a MonumentPlan.Builder.
 */
package com.dorrolia.scorchedarchitect.core;

public final class CivilizationMonuments {
    /**
     * Heat sources per chapter, each {u, y, v, scaleU, scaleY, scaleV}; a source gives 1 at its
     * centre and e^-1 at one scale away on a single axis. Row 5 is used when no chapter is given.
     */
    private static final double[][][] HEAT = {
        {{65, 134, 5, 55, 40, 50}, {136, 30, -56, 32, 26, 35}},
        {{58, 58, 5, 75, 58, 84}, {65, 139, -145, 40, 40, 40}},
        {{-47, 72, 59, 72, 71, 90}, {103, 81, 107, 70, 90, 85}, {40, 20, 32, 48, 22, 52}},
        {{-62, 7, 42, 68, 30, 66}},
        {{43, 139, 61, 74, 81, 68}, {65, 31, 11, 42, 25, 43}},
        {{37, 14, -4, 35, 24, 43}}
    };
    /**
     * Indexed [kind][phase], where phase 1 is restored; kind() picks a row from 0 to 4.
     */
    private static final MonumentPlan[][] PLANS = new MonumentPlan[5][2];
    /**
     * Same [chapter][phase] layout as PLANS; consulted only for the roles listed in material().
     */
    private static final RuinMaterialMap[][] MATERIALS = new RuinMaterialMap[5][2];

    static {
        // Runs once at class load, so every PLANS and MATERIALS slot is filled before any lookup
        // below.
        for (int chapter = 0; chapter < 5; chapter++) {
            for (int phase = 0; phase < 2; phase++) {
                MonumentPlan.Builder builder = new MonumentPlan.Builder();
                ReferenceRuinArchitecture.build(builder, chapter, phase != 0);
                PLANS[chapter][phase] = builder.build();
                MATERIALS[chapter][phase] = RuinMaterialMap.load(chapter, phase != 0);
            }
        }
    }

    /**
     * Each thread keeps its own cache, so lookups on different threads do not overwrite each
     * other's role arrays.
     */
    private static final ThreadLocal<Sample> SAMPLE = ThreadLocal.withInitial(Sample::new);

    // Built areas of the observatory as {minU, minV, maxU, maxV}.
    private static final int[][] OBSERVATORY_ARCHITECTURE = {{-94, 12, 94, 166}, {-23, -210, 23, 16},
            {-76, -80, 76, 24}, {-168, 30, -74, 139}, {74, 30, 168, 139}};

    private CivilizationMonuments() {
    }

    /**
     * A negative chapter falls back to plan row 3, so the result always indexes PLANS and
     * MATERIALS.
     */
    public static int kind(VoyageLayout.Ruin ruin) {
        return ruin.chapter() >= 0 ? ruin.chapter() : 3;
    }

    /**
     * Chapter 4 gives back every cell outside the observatory's built boxes; chapter 1 gives back
     * three rectangles plus part of a fourth block; every other chapter keeps all cells.
     */
    public static boolean reclaimsTerrain(int chapter, int u, int v) {
        if (chapter == 4 && observatoryNatural(u, v)) return true;
        if (chapter != 1) return false;
        // The rectangles are tested first because they need no distance math.
        if ((u >= 31 && u <= 150 && v >= 4 && v <= 88)
                || (u >= 31 && u <= 150 && v >= 89 && v <= 194)
                || (u >= -52 && u <= 4 && v >= 176 && v <= 194)) {
            return true;
        }
        // Only the part of this block outside the octagon around (-40, 100).
        return u >= -130 && u <= 30 && v >= 92 && v <= 194
                && Math.max(Math.max(Math.abs(u + 40), Math.abs(v - 100)),
                (Math.abs(u + 40) + Math.abs(v - 100)) / 1.42) > 72.0;
    }

    /**
     * A cell counts as built when it lies inside any box, with all four bounds inclusive; every
     * other cell counts as natural.
     */
    public static boolean observatoryNatural(int u, int v) {
        for (int[] box : OBSERVATORY_ARCHITECTURE) {
            if (u >= box[0] && u <= box[2] && v >= box[1] && v <= box[3]) return false;
        }
        return true;
    }

    /**
     * Holds the last column looked up on this thread and its role bytes for both phases, slot 0
     * ruined and slot 1 restored.
     */
    private static final class Sample {
        VoyageLayout.Column column;
        /**
         * 307 slots cover local heights -64 to 242, stored at index local + 64.
         */
        final byte[][] roles = {new byte[307], new byte[307]};
    }

    /**
     * Returns null for cells with no role, cells given back to terrain, and role 42 over rivers;
     * otherwise returns material() for the role, using the height relative to the ruin floor.
     */
    public static ArenaLayout.Material at(VoyageLayout.Column column, int y, boolean restored) {
        int floor = column.ruin().floor();
        int local = y - floor;
        // Checked before the cache is touched, so an out-of-range height never recomputes roles.
        if (local < -64 || local > 242) return null;
        Sample sample = SAMPLE.get();
        // Roles of both phases are cached per column for the current thread.
        if (sample.column != column) {
            // The check above compares references, so an equal but different Column object refills
            // the cache.
            sample.column = column;
            int kind = kind(column.ruin());
            for (int phase = 0; phase < 2; phase++) {
                PLANS[kind][phase].column(column.u(), column.v(), sample.roles[phase]);
                // Terrain cuts are skipped on river columns; elsewhere they reshape the roles
                // against the local ground.
                if (!column.river()) PLANS[kind][phase].supportTerrainCuts(
                        column.u(), column.v(), sample.roles[phase],
                        (u, v) -> VoyageArchitecture.localGround(column, u, v));
            }
        }
        // The low six bits hold the role and the top two the orientation; for example byte 0xC5
        // gives role 5 and orientation 3.
        int role = Byte.toUnsignedInt(sample.roles[restored ? 1 : 0][local + 64]) & 0x3F;
        if (role == 0) return null;
        // Reclaimed cells become null, except chapter 4 ruined cells with a role above 1; this
        // test uses the raw chapter, not kind().
        if (reclaimsTerrain(column.ruin().chapter(), column.u(), column.v())
                && !(column.ruin().chapter() == 4 && !restored && role > 1)) {
            return null;
        }
        if (role == 42 && column.river()) return null;
        // The local height is passed as y, so material()'s height thresholds are measured from the
        // ruin floor.
        return material(role, column.u(), local, column.v(), restored, kind(column.ruin()));
    }

    /**
     * Reads one cell straight from the plan into a new array; unlike at(), it skips the cache,
     * terrain cuts and terrain reclaiming, and y is already floor-relative.
     */
    public static int role(int kind, int u, int y, int v, boolean restored) {
        if (y < -64 || y > 242) return 0;
        // A fresh array on each call leaves the thread cache untouched.
        byte[] values = new byte[307];
        PLANS[kind][restored ? 1 : 0].column(u, v, values);
        return Byte.toUnsignedInt(values[y + 64]) & 0x3F;
    }

    /**
     * Fills the caller's array with raw role bytes, orientation bits included; the array must hold
     * at least 307 entries.
     */
    public static void column(int kind, int u, int v, boolean restored, byte[] values) {
        PLANS[kind][restored ? 1 : 0].column(u, v, values);
    }

    /**
     * Returns 0 when the height is out of range; otherwise the top two bits of the role byte.
     */
    public static int orientation(VoyageLayout.Column column, int y, boolean restored) {
        int local = y - column.ruin().floor();
        if (local < -64 || local > 242) return 0;
        // Called only for its side effect of loading this column into the thread cache; the result
        // is ignored.
        at(column, y, restored);
        return Byte.toUnsignedInt(SAMPLE.get().roles[restored ? 1 : 0][local + 64]) >> 6;
    }

    /**
     * The floor lookup has local height 0, which is always in range, so both phases are cached
     * before MonumentPlan.span reads them.
     */
    public static int span(VoyageLayout.Column column) {
        at(column, column.ruin().floor(), false);
        return MonumentPlan.span(SAMPLE.get().roles);
    }

    /**
     * Chapter -1 skips the material maps and uses heat row 5.
     */
    public static ArenaLayout.Material material(int role, int u, int y, int v, boolean restored) {
        return material(role, u, y, v, restored, -1);
    }

    /**
     * Order matters: the chapter's material map can override the listed roles, and only a null
     * from it falls through to the fixed mapping below.
     */
    public static ArenaLayout.Material material(int role, int u, int y, int v, boolean restored, int chapter) {
        // A chapter of 5 or more also skips the map lookup, but for ruined roles 6 and 10 it would
        // index HEAT, so it must stay at most 5.
        if (chapter >= 0 && chapter < MATERIALS.length
                && (role == 2 || role == 3 || role == 4 || role == 5 || role == 6 || role == 7
                || role == 10 || role == 11 || role == 14 || role == 16
                || role == 40 || role == 41 || role == 51)) {
            ArenaLayout.Material material = MATERIALS[chapter][restored ? 1 : 0].at(u, y, v);
            if (material != null) return material;
        }
        // The heat is the largest Gaussian over the chapter's sources, not their sum.
        double heat = 0;
        // Heat applies only to ruined roles 10 and 6. Restored cells always keep heat 0.
        if (!restored && (role == 10 || role == 6)) {
            for (double[] source : HEAT[chapter < 0 ? 5 : chapter]) {
                // Each offset is divided by that source's scale, so a cell is at distance 1 when
                // it sits one scale away on a single axis.
                double dx = (u - source[0]) / source[3], dy = (y - source[1]) / source[4], dz = (v - source[2]) / source[5];
                heat = Math.max(heat, Math.exp(-(dx * dx + dy * dy + dz * dz)));
            }
        }
        // A scar needs heat above 0.37, about e^-1, and noise * 0.38 + heat above 0.75. For
        // example, at heat 0.6 the noise must exceed about 0.395.
        boolean scar = heat > 0.37
                && VoyageLayout.noise((u + y * 0.31) / 11.0, (v - y * 0.17) / 11.0) * 0.38 + heat > 0.75;
        // These roles depend on height, phase or scar, so they are handled apart from the fixed
        // table.
        if (role == 3 || role == 2 || role == 42 || role == 4 || role == 5 || role == 6 || role == 7 || role == 40 || role == 10) {
            return switch (role) {
                // Role 2 and 42 cells below local -9 are ABYSSAL, from -9 to -4 BASALT, and from
                // -3 up BLACKSTONE_BRICKS.
                case 2, 42 -> y < -9 ? ArenaLayout.Material.ABYSSAL : y < -3 ? ArenaLayout.Material.BASALT : ArenaLayout.Material.BLACKSTONE_BRICKS;
                case 3 -> restored ? ArenaLayout.Material.SINTERED_ASHLAR : ArenaLayout.Material.FUSED_ASHLAR;
                case 4 -> ArenaLayout.Material.SINTERED_STONE;
                case 5 -> ArenaLayout.Material.SINTERED_STONE;
                case 6 -> !restored && scar ? ArenaLayout.Material.CRACKED : ArenaLayout.Material.TILES;
                case 40 -> ArenaLayout.Material.COLOSSUS_PLATING;
                case 7 -> ArenaLayout.Material.COLOSSUS_PLATING;
                default -> !restored && scar ? ArenaLayout.Material.FUSED_ASHLAR : ArenaLayout.Material.SINTERED_ASHLAR;
            };
        }
        // Every role not listed here, including 0, maps to BLACKSTONE.
        return switch (role) {
            case 1 -> ArenaLayout.Material.AIR;
            case 12 -> restored ? ArenaLayout.Material.BOOKS : ArenaLayout.Material.DARK_WOOD;
            case 13 -> ArenaLayout.Material.DARK_WOOD;
            case 11 -> ArenaLayout.Material.CHISELED_SANDSTONE;
            case 9 -> ArenaLayout.Material.CINDER_LIGHT;
            case 15 -> ArenaLayout.Material.LAVA;
            case 18 -> ArenaLayout.Material.MAGMA;
            case 8 -> ArenaLayout.Material.TINTED_GLASS;
            case 14 -> ArenaLayout.Material.CHARCOAL;
            case 16 -> ArenaLayout.Material.COBBLE;
            case 17 -> ArenaLayout.Material.DARK_SLAB;
            case 19 -> ArenaLayout.Material.FLUTED_ASHLAR;
            case 20 -> ArenaLayout.Material.ASHLAR_CAPITAL;
            case 21 -> ArenaLayout.Material.ASHLAR_CORNICE;
            case 22 -> ArenaLayout.Material.SINTERED_STONE;
            case 23 -> ArenaLayout.Material.SURVEYORS_MARK;
            case 24 -> ArenaLayout.Material.OPEN_HAND_RELIEF;
            case 25 -> ArenaLayout.Material.BEARING_HOUSING;
            case 27 -> ArenaLayout.Material.VENT_GRILLE;
            case 26 -> ArenaLayout.Material.STRUCTURAL_BEAM;
            case 29 -> ArenaLayout.Material.OBSERVATION_LENS;
            case 28 -> ArenaLayout.Material.ARMILLARY_BEARING;
            case 30 -> ArenaLayout.Material.ORGAN_PIPE;
            case 31 -> ArenaLayout.Material.SURVEYOR_LAMP;
            case 32 -> ArenaLayout.Material.ARCHIVE_SHELF;
            case 33 -> ArenaLayout.Material.DRAFTING_TABLE;
            case 34 -> ArenaLayout.Material.MEMORIAL_CHAIR;
            case 35 -> ArenaLayout.Material.RECORDING_INSTRUMENT;
            case 36 -> ArenaLayout.Material.TRAVELERS_BENCH;
            case 50 -> ArenaLayout.Material.ORGAN_CONSOLE;
            case 53 -> ArenaLayout.Material.STUDY_DESK_SPAN;
            case 52 -> ArenaLayout.Material.STUDY_DESK_PIER;
            case 54 -> ArenaLayout.Material.STUDY_DESK_RETURN;
            case 55 -> ArenaLayout.Material.STUDY_RESEARCH_FOLIO;
            case 56 -> ArenaLayout.Material.STUDY_MUSIC_CYLINDER;
            case 57 -> ArenaLayout.Material.STUDY_BRASS_TELESCOPE;
            case 58 -> ArenaLayout.Material.STUDY_TABLE_ARMILLARY;
            case 59 -> ArenaLayout.Material.STUDY_BOUND_ARCHIVES;
            case 60 -> ArenaLayout.Material.STUDY_SCROLL_PIGEONHOLES;
            case 61 -> ArenaLayout.Material.STUDY_KEEPSAKES;
            case 62 -> ArenaLayout.Material.STUDY_RECORD_CASE;
            case 63 -> ArenaLayout.Material.STUDY_FIELD_SATCHEL;
            case 49 -> ArenaLayout.Material.CARVED_CHAIR_CREST;
            case 48 -> ArenaLayout.Material.CARVED_BALUSTRADE;
            case 47 -> ArenaLayout.Material.OBSERVATORY_PENNANT;
            case 46 -> ArenaLayout.Material.CLOCKWORK_HAND;
            case 45 -> ArenaLayout.Material.OBSERVATION_SCOPE;
            case 44 -> ArenaLayout.Material.CYLINDER_RECORDER;
            case 43 -> ArenaLayout.Material.LISTENING_DESK;
            case 37 -> ArenaLayout.Material.CHART_CABINET;
            case 38 -> ArenaLayout.Material.STAR_CHART;
            case 39 -> ArenaLayout.Material.FOLDED_SCORE;
            case 41 -> ArenaLayout.Material.FUSED_ASHLAR;
            case 51 -> ArenaLayout.Material.AGED_BRONZE;
            default -> ArenaLayout.Material.BLACKSTONE;
        };
    }

    /**
     * Delegates to CivilizationTower with the same footprint and height arguments.
     */
    private static void tower(MonumentPlan.Builder plan, int u, int y, int v, int half, int height) {
        CivilizationTower.build(plan, u, y, v, half, height);
    }

    /**
     * Spreads count arches along U or V around a centre, each topped by a role-4 slab three to
     * five cells above the arch crown.
     */
    private static void arcade(MonumentPlan.Builder plan, int centerU, int y, int v, int count, int spacing,
                               int rise, int springing, boolean alongU) {
        for (int i = 0; i < count; i++) {
            // Offsets are centred by integer division. For count 5 and spacing 29 they are -58,
            // -29, 0, 29, 58; for count 4 they are -43, -14, 15, 44, one cell off-centre.
            int point = i * spacing - (count - 1) * spacing / 2;
            int u = centerU + (alongU ? point : 0), z = v + (alongU ? 0 : point);
            plan.arch(u, y, z, rise, springing, 3, 3, alongU);
            if (alongU) plan.box(u - rise - 3, y + springing + rise + 3, z - 4,
                    u + rise + 3, y + springing + rise + 5, z + 4, 4);
            else plan.box(u - 4, y + springing + rise + 3, z - rise - 3,
                    u + 4, y + springing + rise + 5, z + rise + 3, 4);
        }
    }

    /**
     * Builds two towers at u ±68 with mirrored side wings and halls, a central arch and hall, a
     * long causeway along V, and two arcades; the ruined phase adds cuts, debris and fallen beams.
     */
    private static void gate(MonumentPlan.Builder plan, boolean restored) {
        // The right tower's extra argument equals its height 151 when restored and 44 when ruined.
        tower(plan, -68, 0, 0, 29, 159); CivilizationTower.build(plan, 68, 0, 0, 29, 151, restored ? 151 : 44);
        // side -1 and 1 mirror every wing element across u = 0.
        for (int side : new int[]{-1, 1}) {
            // Boxes given as explicit min and max pick the ordered bounds per side, because side *
            // n would reverse them on the negative side.
            plan.box(side < 0 ? -53 : 29, -64, -19, side < 0 ? -29 : 53, 76, 19, 5);
            plan.hall(side * 118, 0, 24, 31, 20, 24, true);
            plan.hall(side * 121, 5, -53, 24, 33, 30, true);
            plan.hall(side * 149, -5, 83, 18, 27, 18, true);
            for (int v = -27; v <= 29; v += 28) plan.post(side * 91, 0, v, 4, 111);
            for (int y = 24; y <= 112; y += 24) {
                plan.box(side < 0 ? -102 : 91, y, -32, side < 0 ? -91 : 102, y + 1, 32, 10);
                plan.box(side * 102, y + 2, -32, side * 102, y + 3, 32, 4);
            }
            plan.shelf(side * 118, 1, 37, 17);
            for (int v = 11; v < 31; v += 8) plan.table(side * 114, 1, v, 7, 2);
            plan.box(side * 145 - 6, 6, -66, side * 145 + 6, 7, -61, 13);
            // Hollows each tower's core before the two role-7 rods and the role-2 block are placed
            // inside it.
            plan.clear(side * 68 - 7, 1, -7, side * 68 + 7, 137, 7);
            for (int u : new int[]{-4, 4}) plan.box(side * 68 + u, 8, 0,
                    side * 68 + u, 139, 0, 7);
            plan.box(side * 68 - 5, side < 0 ? 48 : 8, -4,
                    side * 68 + 5, side < 0 ? 63 : 23, 4, 2);
        }
        plan.arch(0, 0, 0, 31, 77, 8, 18, true);
        plan.arch(0, 0, -22, 34, 76, 3, 2, true).arch(0, 0, 22, 34, 76, 3, 2, true);
        plan.hall(0, 111, 0, 51, 13, 21, true);
        plan.box(-8, -3, -123, 8, -1, 123, 2).box(-8, 0, -123, 8, 0, 123, 10);
        // Posts stand every 28 cells along both causeway edges at u ±19, each capped with a role-9
        // cell.
        for (int v = -112; v <= 112; v += 28) for (int s : new int[]{-1, 1}) plan.post(s * 19, 0, v, 2, 11).box(s * 19, 12, v, s * 19, 12, v, 9);
        arcade(plan, 0, 0, -99, 5, 29, 10, 13, true);
        arcade(plan, 0, 0, 91, 5, 29, 10, 13, true);
        plan.box(-119, 2, 31, -107, 3, 34, 13).box(-114, 4, 31, -111, 4, 33, 11);
        // All later steps apply only to the ruined phase, so the restored plan keeps these areas
        // whole.
        if (!restored) {
            plan.clear(23, 116, -21, 54, 166, 21);
            plan.clear(51, 128, -36, 105, 169, 36);
            // Air fills the region above a plane that rises 0.28 per cell of u, with a sine ripple
            // along v.
            plan.shape(24, 100, -22, 51, 123, 22,
                    (u, y, v) -> y > 110.0 + (u - 24) * 0.28 + Math.sin(v * 0.20) * 2.0 ? 1 : 0);

            plan.debris(32, 0, 57, 27, 13, 13);
            plan.beam(12, 3, 45, 49, 13, 77, 3.8, 11);
            plan.debris(82, 1, -46, 22, 12, 7);
            plan.clear(128, 19, -83, 150, 47, -35);
            plan.box(-7, 1, 29, 2, 2, 31, 13).box(4, 1, 29, 8, 4, 31, 13);
            plan.beam(-100, 1, 78, -125, 7, 99, 2.4, 13);
        }
    }

    /**
     * Builds a long nave with mirrored aisles, flying-buttress beams, windows and side halls, a
     * front tower pair with a round window, and a raised apse; the ruined phase adds a slanted
     * collapse, debris and cuts.
     */
    private static void basilica(MonumentPlan.Builder plan, boolean restored) {
        // Lays the floor first, then clears the nave volume, so later posts and arches sit in
        // empty space.
        plan.box(-35, -3, -118, 35, 0, 117, 10).clear(-34, 1, -117, 34, 117, 115);
        for (int s : new int[]{-1, 1}) {
            plan.box(s < 0 ? -64 : 42, -2, -112, s < 0 ? -42 : 64, 0, 114, 10);
            plan.box(s * 47 - 2, 47, -113, s * 47 + 2, 98, 114, 3);
            plan.box(s < 0 ? -63 : 44, 39, -112, s < 0 ? -44 : 63, 40, 114, 10);
            for (int v = -104; v <= 112; v += 24) {
                plan.post(s * 37, 0, v, 4, 80).post(s * 65, 0, v, 5, 51).post(s * 90, 0, v, 6, 26);
                plan.arch(s * 51, 0, v, 10, 27, 3, 4, true);
                plan.beam(s * 38, 80, v, s * 65, 49, v, 2.5, 4).beam(s * 65, 47, v, s * 90, 25, v, 3, 4);
                plan.clear(s * 47 - 4, 61, v + 6, s * 47 + 4, 86, v + 16); // windows
                plan.box(s * 47, 61, v + 6, s * 47, 86, v + 16, 8);
                plan.arch(0, 0, v, 33, 81, 5, 3, true);
                // In the ruined phase only bays at v -104, -80, 88 and 112 keep a roof.
                if (restored || v < -74 || v > 77) plan.shape(-39, 83, v - 11, 39, 122, v + 11, (px, py, pz) -> {
                    double along = Math.abs(px) / 33.0;
                    // The roof curve falls from 116 at the ridge to 82 at |px| = 33; cells within
                    // 2 of it take role 6, which can crack when scarred.
                    double roof = 116.0 - Math.pow(along, 0.85) * 34.0;
                    return Math.abs(py - roof) < 2.0 ? 6 : 0;
                });
                plan.box(s * 23 - 2, 1, v + 2, s * 23 + 2, 1, v + 13, 13);
            }
            plan.hall(s * 106, 0, -48, 20, 39, 25, true);
            plan.hall(s * 112, 8, 55, 28, 29, 28, true);
            for (int v = -70; v < -20; v += 15) plan.table(s * 105, 1, v, 7, 3);
            plan.shelf(s * 106, 1, -16, 15);
        }
        plan.hall(0, 0, -139, 51, 17, 31, true);
        tower(plan, -62, 0, -145, 24, 186); CivilizationTower.build(plan, 65, 0, -145, 22, 152, restored ? 152 : 38);
        plan.clear(-13, 1, -159, 13, 41, -119).arch(0, 1, -157, 13, 26, 5, 4, true);
        // The ring and its eight spokes every π/4 form the round window, whose spokes are 17 long.
        plan.ring(0, 60, -156, 19, 2.8, 3, 0, 0, 0, Math.PI * 2, 4);
        for (int i = 0; i < 8; i++) {
            double theta = i * Math.PI / 4;
            plan.beam(0, 60, -156, Math.cos(theta) * 17, 60 + Math.sin(theta) * 17, -156, 1.2, 11);
        }
        plan.hall(0, -9, 135, 36, 33, 13, false);
        plan.box(-35, 5, 108, 35, 7, 166, 10);
        for (int v = 111; v < 162; v += 12) plan.arch(0, 8, v, 33, 37, 4, 3, true);
        plan.box(-27, 8, 140, 27, 15, 146, 13);
        for (int u = -26; u <= 26; u += 4) {
            // The cap sinks with distance from the axis; for example u = 0 gives 53 and u = -26
            // gives 40.
            int vaultCap = 53 - Math.abs(u) / 2;
            plan.box(u, 15, 143, u + 1, vaultCap, 144, 7).box(u - 1, vaultCap, 142, u + 2, vaultCap + 1, 145, 4);
        }
        plan.table(0, 8, 124, 4, 2);
        plan.box(-1, 8, 119, 1, 8, 120, 13);
        plan.shelf(-20, -8, 153, 8).shelf(20, -8, 153, 8);
        for (int v = -80; v < 88; v += 24) for (int side : new int[]{-1, 1}) plan.box(side * 32, 4, v, side * 32, 4, v, 9);
        // Everything in this block shapes only the ruined phase.
        if (!restored) {
            plan.shape(25, 40, -49, 108, 138, 56, (u, y, v) -> u > 40.0 + (v + 16.0) * 0.17
                    && y > 44.0 - Math.abs(v) * 0.13 ? 1 : 0);
            for (int i = 0; i < 3; i++) {
                int x = -35 + i * 29;
                plan.beam(-13 + i * 9, 4, x - 11, 52 + i * 9, 19, x + 16, 4.1, 4);
                plan.debris(42 + i * 10, 1, x + 6, 29, 12, 10);
            }
            plan.clear(44, 119, -171, 89, 186, -121);
            plan.debris(73, 1, -103, 24, 15, 10);
            plan.clear(-125, 28, 29, -100, 48, 71);
            plan.box(99, 9, 42, 111, 9, 47, 13).box(100, 10, 44, 100, 10, 44, 9);
        }
    }

    /**
     * Fills a tapering octagonal shell with a role-2 base below y, banded walls with vent
     * openings, diagonal and axial buttresses, and an eight-cell crown, then adds half-rings every
     * 27 levels and a door arch.
     */
    private static void furnace(MonumentPlan.Builder plan, int cu, int y, int cv, int radius, int height) {
        plan.shape(cu - radius - 7, -64, cv - radius - 7,
                cu + radius + 7, y + height + 8, cv + radius + 7, (u, level, v) -> {
            double du = Math.abs(u - cu), dv = Math.abs(v - cv);
            // Max plus 0.42 times min turns a square footprint into a rounded octagon.
            double footprint = Math.max(du, dv) + Math.min(du, dv) * 0.42;
            int local = level - y;
            // The radius holds for 28 levels, then shrinks 0.07 per level; for radius 26 and
            // height 149 it ends at 26 - 121 * 0.07 ≈ 17.5.
            double radiusAtLevel = radius - Math.max(0, local - 28) * 0.07;
            // Below the base the full footprint is solid role 2, reaching down to -64.
            if (local < 0) return footprint <= radius ? 2 : 0;
            if (local <= height && footprint <= radiusAtLevel) {
                // The outer five cells of the footprint form the wall; anything inside it is
                // hollow.
                if (footprint >= radiusAtLevel - 5) {
                    double minor = Math.min(du, dv);
                    // Vents appear only in a middle height band and off the corners, and only on
                    // the outer two wall cells.
                    if (local > 14 && local < height - 12 && minor > radiusAtLevel * 0.22
                            && minor < radiusAtLevel * 0.45 && footprint > radiusAtLevel - 2) {
                        return local % 12 < 2 ? 7 : 27;
                    }
                    // Every 27th level begins a three-level role-4 band; the rest of the wall is
                    // role 3.
                    return local % 27 < 3 ? 4 : 3;
                }
                // The interior floor at local 0 is role 18 (MAGMA) and everything above it is air.
                return local == 0 ? 18 : 1;
            }
            // Buttresses occupy five cells outside the wall, only along the diagonals or the two
            // axes.
            if (local <= height && footprint > radiusAtLevel
                    && footprint < radiusAtLevel + 5 && (Math.abs(du - dv) < 3 || Math.min(du, dv) < 2)) return 5;
            // The crown ends in a role-4 top at height + 8; cells inside the crown shell stay
            // untouched.
            if (local > height && local <= height + 8 && footprint <= radiusAtLevel + 3) {
                if (footprint >= radiusAtLevel - 3) return local == height + 8 ? 4 : 3;
            }
            return 0;
        });
        // Rings sit at each multiple of 27 below the height, matching the wall bands.
        for (int y2 = 27; y2 < height; y2 += 27) {
            int ring = y2;
            plan.shape(cu - radius - 9, y + y2, cv - radius - 9, cu + radius + 9, y + y2 + 2, cv + radius + 9, (u, level, v) -> {
                double du = Math.abs(u - cu), dv = Math.abs(v - cv);
                double footprint = Math.max(du, dv) + Math.min(du, dv) * 0.42;
                double r = radius - ring * 0.07;
                // Only the half with u < cu or v > cv gets the ring, and its radius tapers from 0
                // instead of from 28.
                return footprint >= r - 2 && footprint <= r + 8 && (u < cu || v > cv) ? 10 : 0;
            });
        }
        // The door faces -v and is cut through the wall before its arch is placed.
        plan.clear(cu - 6, y + 1, cv - radius - 9, cu + 6, y + 12, cv - radius + 8).arch(cu, y + 1, cv - radius, 6, 7, 4, 3, true);
    }

    /**
     * Builds five halls, three furnaces, a raised platform carrying hand-like members, trusses on
     * mirrored posts, and an archive hall; the ruined phase adds cuts, fallen beams and debris.
     */
    private static void citadel(MonumentPlan.Builder plan, boolean restored) {
        plan.hall(0, -8, -63, 57, 34, 34, true);
        plan.hall(-91, 17, -32, 24, 52, 30, true);
        plan.hall(91, 17, -20, 27, 41, 29, true);
        plan.hall(-116, 42, 54, 26, 24, 25, true);
        plan.hall(118, 42, 58, 27, 36, 31, true);

        // The three furnaces differ in base height, radius and height, and so in taper.
        furnace(plan, -47, 56, 77, 26, 149);
        furnace(plan, 36, 56, 102, 31, 108);
        furnace(plan, 91, 33, 120, 24, 83);

        plan.box(-51, -3, -19, 51, 0, 51, 10);
        for (int u = -32; u <= 32; u += 16) {
            plan.box(u - 4, 1, 8, u + 4, 6, 43, 2).box(u - 5, 7, 8, u + 5, 9, 43, 4);
            plan.clear(u - 2, 7, 10, u + 2, 12, 41);
        }
        plan.box(-31, 1, -9, 31, 5, 6, 2).box(-32, 6, -10, 32, 8, 7, 4);
        plan.member(0, 12, 10, 0, 12, 30, 26, 7, 24, 7, 40);
        for (int finger = 0; finger < 4; finger++) {
            // Fingers sit at u -21, -7, 7 and 21; reach is 57, 62, 57 and 52, the longest at
            // finger 1.
            int u = -21 + finger * 14, reach = 62 - Math.abs(finger - 1) * 5;
            plan.member(u, 12, 29, u, 12, 39, 6, 6, 5, 5, 7);
            plan.member(u, 12, 39, u, 11, reach, 5, 5, 4, 4, 40);
            plan.decor(u, 17, 37, 25, 0);
        }
        plan.member(25, 12, 15, 37, 10, 29, 7, 6, 5, 5, 40)
            .member(37, 10, 29, 35, 9, 43, 5, 5, 4, 4, 7);
        // Each side gets two posts, crossed beams, and a gallery at |u| 58.
        for (int s : new int[]{-1, 1}) {
            plan.post(s * 58, 0, -12, 7, 82).post(s * 58, 0, 53, 7, 82);
            plan.beam(s * 58, 20, -12, s * 58, 77, 53, 2.8, 7).beam(s * 58, 20, 53, s * 58, 77, -12, 2.8, 7);
            plan.box(s * 58 - 8, 33, -20, s * 58 + 8, 34, 62, 10);
            plan.box(s * 65, 35, -20, s * 65, 36, 62, 4);
            plan.hall(s * 157, 0, -36, 18, 27, 18, true).hall(s * 151, 4, 27, 20, 20, 19, true);
            for (int v = -52; v < -19; v += 12) plan.table(s * 156, 1, v, 5, 2);
            plan.shelf(s * 150, 5, 42, 12);
        }
        // Top and bottom chords link the posts at v -12 and 53, with diagonals every 14 cells
        // between them.
        for (int v : new int[]{-12, 53}) {
            plan.beam(-58, 81, v, 58, 81, v, 3.5, 7).beam(-58, 70, v, 58, 70, v, 2.2, 7);
            for (int u = -55; u < 55; u += 14) plan.beam(u, 70, v, u + 14, 81, v, 1.4, 4);
        }
        plan.box(-1, 26, 19, 1, 77, 21, 7).box(-12, 24, 13, 12, 26, 27, 4);
        plan.hall(0, 27, -119, 36, 22, 25, true);
        for (int v = -130; v < -105; v += 8) for (int u = -24; u <= 24; u += 16) plan.table(u, 28, v, 5, 2);
        plan.ring(0, 37, -99, 5, 1.2, 2, 0, 0, 0, Math.PI * 2, 7);
        plan.shelf(0, 28, -138, 25);
        plan.hall(-22, -24, -128, 22, 16, 16, false);
        // Everything below shapes only the ruined phase.
        if (!restored) {
            plan.clear(36, 67, -20, 76, 90, 67);
            plan.beam(-51, 72, 53, 56, 21, 35, 3.6, 7);
            plan.debris(43, 1, 35, 24, 22, 14);
            plan.clear(73, 92, 93, 121, 156, 146);
            plan.beam(91, 81, 120, 134, 9, 57, 8.0, 3).beam(91, 84, 120, 134, 12, 57, 2.0, 14);

            plan.clear(-62, 56, 48, -39, 105, 71);
            plan.debris(-48, 30, 41, 22, 13, 12);
            plan.box(-49, 29, 36, -43, 29, 45, 18);
            plan.clear(-120, 35, -64, -83, 66, -18);
            plan.box(143, 5, 18, 154, 5, 24, 13).box(143, 6, 20, 143, 6, 20, 9);
        }
    }

    /**
     * Layout is delegated whole to ObservatoryArchitecture, so OBSERVATORY_ARCHITECTURE must be
     * kept in step with what it builds.
     */
    private static void observatory(MonumentPlan.Builder plan, boolean restored) {
        ObservatoryArchitecture.build(plan, restored);
    }

    /**
     * Places the decorative details of a chapter's monument.
     */
    private static void details(MonumentPlan.Builder plan, int chapter, boolean restored) {
        // The decor's final argument takes values 0 to 3; mirrored pieces use 3 on the negative
        // side and 1 on the positive.
        switch (chapter) {
            case 0 -> {
                for (int s : new int[]{-1, 1}) {
                    for (int v = -20; v <= 24; v += 11) plan.decor(s * 96, 4, v, 24, s < 0 ? 3 : 1);
                    for (int u = s * 118 - 25; u <= s * 118 + 25; u += 3) plan.decor(u, 25, 3, 21, 0);
                    for (int y = 24; y < 120; y += 24) plan.decor(s * 68, y, -9, 25, 0);
                    for (int u = s * 118 - 20; u <= s * 118 + 20; u += 5) plan.decor(u, 1, 8, 36, 2);
                    plan.decor(s * 121, 6, -30, 38, 0).decor(s * 111, 1, 19, 31, 0);
                }
                plan.decor(-110, 1, 24, 35, 0).decor(-131, 1, 34, 37, 0);
            }
            case 1 -> {
                // Decor fills each column from 16 up to 52 - |u| / 2, one below the vault caps
                // placed by basilica.
                for (int u = -24; u <= 24; u += 4) for (int y = 16, top = 52 - Math.abs(u) / 2; y <= top; y++) plan.decor(u, y, 142, 30, 0);
                plan.decor(0, 8, 123, 35, 0).decor(1, 8, 123, 39, 0);
                for (int v = -95; v < 89; v += 12) for (int u : new int[]{-23, -21, -19, 19, 21, 23}) plan.decor(u, 1, v, 36, 0);
                for (int s : new int[]{-1, 1}) {
                    plan.decor(s * 104, 1, -49, 35, 0).decor(s * 103, 1, -49, 39, 0);
                    for (int u = -15; u <= 15; u += 5) plan.decor(s * 106 + u, 1, -81, 37, 2);
                    plan.decor(s * 112, 9, 44, 31, 0);
                }
                plan.decor(-20, -8, 141, 35, 0).decor(20, -8, 141, 39, 0);
                plan.decor(-36, 4, -134, 24, 1);
            }
            case 2 -> {
                for (int v = -130; v < -105; v += 8) for (int u = -24; u <= 24; u += 16) plan.decor(u, 28, v, 28, 0);
                for (int u = -18; u <= 18; u += 9) plan.decor(u, 30, -97, 38, 0);
                for (int s : new int[]{-1, 1}) {
                    for (int y = 8; y <= 66; y += 14) plan.decor(s * 58, y, -20, 25, 0);
                    for (int u = s * 157 - 10; u <= s * 157 + 10; u += 4) plan.decor(u, 1, -19, 36, 0);
                    plan.decor(s * 151, 5, 18, 35, 0).decor(s * 144, 5, 33, 31, 0);
                    for (int v = -56; v < -16; v += 6) plan.decor(s * 116, 21, v, 27, s < 0 ? 1 : 3);
                }
                for (int v = -11; v <= 50; v += 3) {
                    plan.decor(-59, 76, v, 26, 2);
                    // Ruined cells on the +u side get no beam decor.
                    if (restored) plan.decor(59, 76, v, 26, 2);
                }
                plan.decor(-20, -23, -124, 24, 0);
            }
            case 3 -> {
                // Chapter 3 details exist only in the restored phase.
                if (restored) {
                    plan.member(-22, 7, 15, -11, 11, 16, 10, 2, 10, 2, 40)
                        .member(-11, 11, 16, 0, 7, 15, 10, 2, 10, 2, 40);
                    plan.box(-22, -3, 34, -2, 6, 35, 3).decor(-2, -3, 18, 31, 0).decor(-21, -3, 19, 37, 1);
                }
            }
            // Chapters 4 and above receive a single decor piece.
            default -> plan.decor(0, 3, -14, 23, 0);
        }
    }
}
