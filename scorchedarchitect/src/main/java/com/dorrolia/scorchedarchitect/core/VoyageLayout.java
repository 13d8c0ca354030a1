/*
 * Computes a deterministic block layout for the Voyage realm: terrain height, climate region, ruin
 * placement, lava rivers and the material at each block. The installed RealmPlan, held in a
 * volatile static and replaced by the classic plan when none is set, supplies coordinate offsets,
 * hashing and chapter landmarks. ruin() plans at most one ruin per 288-block cell and caches
 * results per thread. column() gathers height, lava level, river, nearby ruin and transport for
 * one x/z column. at() then resolves that column and a y into a material, with earlier checks
 * taking precedence over later ones.
 */
package com.dorrolia.scorchedarchitect.core;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

/**
 * The large-scale Voyage realm layout.
 */
public final class VoyageLayout {
    /** Width of one ruin tile. */
    public static final int CELL = 288;
    /** Minimum chapter separation. */
    public static final int MIN_STAR_DISTANCE = 500;
    public static final int OBSERVATORY_LIFT = 100;
    /**
     * Null means no plan is installed; plan() then serves the classic plan.
     */
    private static volatile RealmPlan PLAN;
    /**
     * Set index most recently passed to useRemote, clamped to zero or more.
     */
    private static volatile int viewer;
    /** Per-thread LRU cache of planned ruins, reset whenever the plan changes. */
    private static final class RuinCache extends LinkedHashMap<Long, Optional<Ruin>> {
        /**
         * Plan the cached entries were computed for; ruin() clears the cache when plan() returns a
         * different instance, compared by identity.
         */
        RealmPlan plan;
        /**
         * Access order is true, so lookups move an entry to the end and the eldest entry is the
         * least recently used.
         */
        RuinCache() { super(256, 0.75f, true); }
        /**
         * Evicts once a 257th entry is added, so each thread keeps at most 256 cells.
         */
        @Override protected boolean removeEldestEntry(Map.Entry<Long, Optional<Ruin>> e) { return size() > 256; }
    }
    /**
     * One cache per thread, so the unsynchronized LinkedHashMap is never shared between threads.
     */
    private static final ThreadLocal<RuinCache> RUINS = ThreadLocal.withInitial(RuinCache::new);
    /** True once a plan is installed locally; remote definitions are then ignored. */
    private static volatile boolean serving;

    /**
     * region() assigns these from low to high climate noise in this declaration order.
     */
    public enum Region { DUNES, GLASS_WASTE, CALDERA, LAVA_SEA, BASALT_REACH }

    /** A chapter landmark or a generated ruin. */
    public record Ruin(int x, int z, int floor, int kind, int turn, long seed, int chapter, int set) {
        /**
         * Ruins built with this constructor belong to set 0.
         */
        public Ruin(int x, int z, int floor, int kind, int turn, long seed, int chapter) {
            this(x, z, floor, kind, turn, seed, chapter, 0);
        }
        public int radius() {
            // A chapter of 0 or more marks a landmark; planRuin builds generated ruins with
            // chapter -1, which use the kind-based radii instead.
            if (chapter >= 0) return chapter == 1 ? 256 : chapter == 2 ? 272 : chapter == 4 ? 320 : 224;
            return kind == 12 ? 224 : (kind == 4 || kind == 8) ? 112 : 72;
        }
        public int height() { return chapter >= 0 ? (chapter == 3 ? 128 : 242) : (kind == 12 ? 128 : 96); }
        public int depth() { return 64; }
        /**
         * A generated ruin at (1000, -40) gets the id "ruin_1000_-40".
         */
        public String id() { return chapter >= 0 ? chapterId(set, chapter) : "ruin_" + x + "_" + z; }
    }

    /**
     * u and v are the column's offset from its ruin's centre, rotated by the ruin's turn; old
     * holds the arena column within radius 450 of the origin.
     */
    public record Column(int x, int z, int ground, int lava, int top, boolean river, Region region, Ruin ruin,
                         int u, int v, ArenaLayout.Column old,
                         boolean road, VoyageInfrastructure.Route route,
                         VoyageInfrastructure.Route aqueduct) {
        /** Constructor for columns without roads or aqueducts. */
        public Column(int x, int z, int ground, int lava, int top, boolean river, Region region, Ruin ruin,
                      int u, int v, ArenaLayout.Column old) {
            this(x, z, ground, lava, top, river, region, ruin, u, v, old, false, null, null);
        }
    }

    private VoyageLayout() {}

    /**
     * Reads the volatile field once, so the null check and the returned value see the same plan.
     */
    public static RealmPlan plan() { RealmPlan p = PLAN; return p != null ? p : RealmPlan.classic(); }
    /** Installs a locally selected plan and precomputes its route graph. */
    public static void use(RealmPlan plan) {
        // Passing null clears serving, so remote definitions apply again and plan() falls back to
        // classic.
        serving = plan != null;
        PLAN = plan;
        if (plan != null) plan.prepareRoads();
    }
    /** Installs a remotely sent definition unless a local plan is served; an empty definition means classic. */
    public static void useRemote(String definition, int set) {
        // While a local plan is served, the remote definition is ignored, but the viewer set is
        // still recorded.
        if (!serving) {
            definition = definition == null || definition.isEmpty() ? "classic" : definition;
            // Parses only when the definition text changes, so an identical definition keeps the
            // same plan instance and the per-thread ruin caches stay valid.
            if (!plan().definition().equals(definition)) {
                RealmPlan shared = RealmPlan.parse(definition);
                PLAN = shared;
                shared.prepareRoads();
            }
        }
        viewer = Math.max(0, set);
    }
    public static int viewerSet() { return viewer; }
    public static int sets() { return plan().groups(); }
    public static String chapterId(int set, int chapter) {
        // Set 0 gives "chapter_3" for chapter 3; set 2 gives "expedition_2_chapter_3".
        return set > 0 ? "expedition_" + set + "_chapter_" + chapter : "chapter_" + chapter;
    }

    public static long hash(long x, long z) {
        // Multiplication wraps modulo 2^64. The xor-shift-multiply rounds below spread every input
        // bit, so adjacent coordinates give unrelated results.
        long n = x * 7146057691288625177L + z * -7046029254386353131L;
        n = (n ^ (n >>> 30)) * -4658895280553007687L;
        n = (n ^ (n >>> 27)) * -7723592293110705685L;
        return n ^ (n >>> 31);
    }

    /**
     * Takes the top 53 bits and scales them by 2^-53, giving a uniform double in [0, 1).
     */
    private static double unit(long x, long z) { return (hash(x, z) >>> 11) * 0x1.0p-53; }

    private static double lerp(double a, double b, double t) { return a + (b - a) * t; }

    /** Deterministic smooth scalar noise used only for low-cost regional terrain masses. */
    public static double noise(double x, double z) {
        // floor rather than a cast keeps negative inputs in the right cell: -0.5 gives cell -1
        // with u = 0.5.
        int a = (int) Math.floor(x), b = (int) Math.floor(z);
        double u = x - a, v = z - b;
        // Smoothstep 3u² - 2u³ has zero slope at 0 and 1, so neighbouring cells join without
        // creases.
        u = u * u * (3 - 2 * u);
        v = v * v * (3 - 2 * v);
        // Bilinear blend of four lattice values, so the result stays in [0, 1).
        return lerp(
            lerp(unit(a, b), unit(a + 1, b), u),
            lerp(unit(a, b + 1), unit(a + 1, b + 1), u),
            v);
    }

    public static Region region(int x, int z) {
        RealmPlan p = plan();
        return region(x, z, p.ox, p.oz);
    }

    static Region region(int x, int z, int ox, int oz) {
        // Plan offsets shift the sampled noise field, so each plan gets a different landscape at
        // the same coordinates.
        int X = x + ox, Z = z + oz;
        // Uses the same 870-block climate noise as naturalTerrain, so region bands line up with
        // its plains and volcanoes. For example, n = 0.3 gives CALDERA.
        double n = noise(X / 870.0, Z / 870.0);
        if (n < 0.24) return Region.LAVA_SEA;
        if (n < 0.39) return Region.CALDERA;
        if (n < 0.56) return Region.DUNES;
        if (n < 0.73) return Region.GLASS_WASTE;
        return Region.BASALT_REACH;
    }

    public static int terrain(int x, int z) {
        return CivilizationLandscape.height(x, z, naturalTerrain(x, z));
    }

    public static int naturalTerrain(int x, int z) {
        RealmPlan p = plan();
        return naturalTerrain(x, z, p.ox, p.oz);
    }

    static int naturalTerrain(int x, int z, int ox, int oz) {
        int X = x + ox, Z = z + oz;
        double warp = noise(X / 340.0, Z / 340.0) * 95.0;
        double large = noise(X / 530.0, Z / 530.0);
        // The squared sine keeps dune ridges between 0 and 26 blocks. The warp shifts their phase
        // by up to 95 blocks so the ridges wander.
        double dune = Math.pow(0.5 + 0.5 * Math.sin((X + warp) * 0.025 + Math.sin(Z * 0.008) * 2.8), 2) * 26.0;
        // Relief spans roughly 65 to 137: base 65, plus up to 38 from the large mass, 26 from
        // dunes and 8 from detail.
        double h = 65.0 + large * 38.0 + dune + noise(X / 73.0, Z / 73.0) * 8.0;
        double climate = noise(X / 870.0, Z / 870.0);
        double plain = 54.0 + noise(X / 260.0, Z / 260.0) * 9.0;
        // The ease argument runs from 0 to 1 as climate rises from 0.22 to 0.29. Lower climate,
        // which includes most of the lava-sea band, stays near the 54–63 plain.
        h = lerp(plain, h, MotionCurves.ease((climate - 0.22) / 0.07));

        // The product of a rising ease (climate 0.26–0.30) and a falling one (0.36–0.40) confines
        // volcanoes to the caldera band.
        double volcano = MotionCurves.ease((climate - 0.26) / 0.04) * (1.0 - MotionCurves.ease((climate - 0.36) / 0.04));
        if (volcano > 0.0) {
            // Offsets from the centre of a 640-block grid cell, each in [-320, 320). column() uses
            // the same grid for its crater test.
            double cellX = Math.floorMod(X + 320, 640) - 320, cellZ = Math.floorMod(Z + 320, 640) - 320;
            double rr = Math.hypot(cellX, cellZ);
            // The rim reaches 85 above h at radius 100 and fades to nothing 135 blocks either
            // side.
            double rim = h + Math.max(0.0, 1.0 - Math.abs(rr - 100.0) / 135.0) * 85.0;
            double bowl = 68.0 + rr * 0.20;
            // The ease argument spans radius 50 to 88, blending from the bowl floor (68 plus 0.2
            // per block) up to the rim.
            h = lerp(h, lerp(bowl, rim, MotionCurves.ease((rr - 50.0) / 38.0)), volcano);
        }
        // Uses unoffset coordinates, so within 350 of the origin the ease argument is negative.
        // The blend toward plan terrain happens over radius 350 to 830.
        double blend = MotionCurves.ease((Math.hypot(x, z) - 350.0) / 480.0);
        // This height ignores the plan offsets, so terrain near the origin is the same under every
        // plan.
        int original = 57 + (int) Math.floor(6.0 * Math.sin(x * 0.018 + 2.0 * Math.sin(z * 0.009))
            + 5.0 * Math.cos(z * 0.023 + x * 0.003)
            + 2.0 * Math.sin(x * 0.063 + z * 0.029));
        return (int) Math.floor(lerp(original, h, blend));
    }

    public static Ruin chapter(int i) { return plan().home().chapter(i); }
    public static Ruin chapter(int set, int i) { return plan().group(set).chapter(i); }
    public static Ruin[] landmarks(int x, int z) { return plan().landmarks(x, z); }
    public static CinematicMath.Point star(int i) { return star(0, i); }
    public static CinematicMath.Point star(int set, int i) {
        Ruin s = chapter(set, i);
        // The 0.5 offsets centre the point in its block; it sits 3.2 above the chapter floor plus
        // the discovery offset.
        return new CinematicMath.Point(s.x + CivilizationDiscoveries.starX(i) + 0.5, s.floor + CivilizationDiscoveries.starFloor(i) + 3.2,
            s.z + CivilizationDiscoveries.starZ(i) + 0.5);
    }

    public static Ruin ruin(int cx, int cz) {
        RealmPlan plan = plan();
        RuinCache cache = RUINS.get();
        // A cache filled under an older plan is discarded whole before use.
        if (cache.plan != plan) { cache.clear(); cache.plan = plan; }
        // Shift binds before & and & before ^. Masking cz stops a negative value sign-extending
        // over cx: cx = 1, cz = -1 gives 0x1_FFFFFFFF.
        long key = (long)cx << 32 ^ cz & 0xffffffffL;
        // Optional lets empty cells be cached too, so cells without a ruin are not replanned.
        return cache.computeIfAbsent(key, ignored -> Optional.ofNullable(planRuin(plan, cx, cz))).orElse(null);
    }
    private static Ruin planRuin(RealmPlan p, int cx, int cz) {
        long seed = p.hash(cx, cz);
        // floorMod keeps kind in 0..12 even for negative seeds.
        int kind = Math.floorMod(seed, 13);
        int jitter = 56;
        // Cell centre plus jitter in [-28, 28): cx = 3 lands between 980 and 1035.
        int x = cx * CELL + CELL / 2 + (int) (p.unit(cx + 811, cz) * jitter) - jitter / 2;
        int z = cz * CELL + CELL / 2 + (int) (p.unit(cx, cz - 499) * jitter) - jitter / 2;
        // No ruins within 750 blocks of the origin.
        if (Math.hypot(x, z) < 750) return null;
        Ruin[] landmarks = p.landmarks(x, z);
        for (Ruin s : landmarks) if (Math.hypot(x - s.x, z - s.z) < s.radius() + 115) return null;

        var town = VoyageCivilization.town(x, z);
        // A large ruin takes only a cell that holds no town or trade-road ruin, so the ruins
        // already planned in saved worlds stay where they are.
        if (kind == 12 && town == null && VoyageCivilization.tradeDistance(x, z) > 190.0) {
            // A large ruin survives with probability 0.35, and never in the lava sea.
            if (p.unit(cx + 520, cz - 841) < 0.65 || region(x, z) == Region.LAVA_SEA) return null;
        } else if (town != null) {
            // Drops 16% of town cells; the survivors take their kind from the town district
            // instead of the seed.
            if (p.unit(cx - 93, cz + 71) < 0.16) return null;
            kind = VoyageCivilization.district(town, x, z, seed);
        } else if (VoyageCivilization.tradeDistance(x, z) <= 190.0
                && p.unit(cx - 93, cz + 71) <= 0.18) {
            // Near a trade road, 18% of cells get kind 0 or 2, chosen by seed parity.
            kind = (seed & 1) == 0 ? 0 : 2;
        } else {
            // Open country off the trade road keeps only kind-12 cells.
            return null;
        }
        int footprint = kind == 4 || kind == 8 ? 112 : 72;
        if (VoyageInfrastructure.aqueductDistance(x, z) < footprint + 24) return null;
        // Keep generated structures clear of the trade road corridor.
        if (VoyageCivilization.tradeDistance(x, z) < footprint + 18) return null;
        // Square test, with a margin of 48 beyond both the landmark radius and this ruin's
        // footprint.
        for (Ruin s : landmarks) if (Math.abs(x - s.x()) < s.radius() + footprint + 48
            && Math.abs(z - s.z()) < s.radius() + footprint + 48) return null;
        if (kind != 12 && region(x, z) == Region.LAVA_SEA) return null;

        // Samples a 3×3 grid at 48-block spacing; low starts at 384, above any sample expected
        // here.
        int low = 384, high = 0, total = 0;
        for (int dx = -48; dx <= 48; dx += 48) for (int dz = -48; dz <= 48; dz += 48) {
            int y = terrain(x + dx, z + dz); low = Math.min(low, y); high = Math.max(high, y); total += y;
        }
        // Rejects sites whose samples differ by more than 35 blocks, unless the ruin is kind 12.
        if (kind != 12 && high - low > 35) return null;
        // Samples totalling 630 give floor 72; kind 12 uses its centre height plus 3.
        int floor = kind == 12 ? terrain(x, z) + 3 : total / 9 + 2;
        int turn;
        if (town == null) {
            var road = VoyageRoadNetwork.nearest(x, z);
            int dx = road.x() - x, dz = road.z() - z;
            // Picks the axis with the larger offset to the nearest road, so a road at +x gives 3
            // and one at -z gives 0. Ties go to the z axis.
            turn = Math.abs(dx) > Math.abs(dz) ? (dx > 0 ? 3 : 1) : (dz > 0 ? 2 : 0);
        } else {
            turn = VoyageCivilization.facing(town, x, z);
        }
        return new Ruin(x, z, floor, kind, turn, seed, -1);
    }

    public static Ruin near(int x, int z) {
        // Landmarks win over generated ruins. Both use square bounds, with margins of 40 and 20,
        // and the first match is returned.
        for (Ruin s : landmarks(x, z))
            if (Math.abs(x - s.x) <= s.radius() + 40 && Math.abs(z - s.z) <= s.radius() + 40) return s;
        int cx = Math.floorDiv(x, CELL), cz = Math.floorDiv(z, CELL);
        for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) {
            Ruin s = ruin(cx + dx, cz + dz);
            if (s != null && Math.abs(x - s.x) <= s.radius() + 20
                && Math.abs(z - s.z) <= s.radius() + 20) return s;
        }
        return null;
    }

    /** Blends the terrain towards the floors of nearby ruins. */
    public static int settlementTerrain(int x, int z) {
        int base = terrain(x, z);
        double delta = 0.0, total = 0.0;
        int cx = Math.floorDiv(x, CELL), cz = Math.floorDiv(z, CELL);
        for (int a = cx - 1; a <= cx + 1; a++) for (int b = cz - 1; b <= cz + 1; b++) {
            Ruin r = ruin(a, b); if (r == null) continue;
            double u = x - r.x, v = z - r.z;
            // Edge is the distance beyond 55% of the ruin's radius; the weight falls off as the
            // edge grows, over a 125-block ease argument.
            double edge = Math.hypot(u, v) - r.radius() * 0.55;
            double w = 1.0 - MotionCurves.ease(edge / 125.0);
            if (w <= 0.0) continue;
            // Aims just under the floor, with ripples of at most 1.1 blocks.
            double target = r.floor - 1.5 + Math.sin(u / 38.0 + v / 61.0) * 0.65
                + Math.sin(v / 43.0) * 0.45;
            delta += (target - base) * w;
            total += w;
        }
        // Dividing by at least 1 lets one ruin pull partway: w = 0.5, base 80 and target 70 give
        // 75. When weights sum above 1, their targets are averaged.
        return (int) Math.round(base + delta / Math.max(1.0, total));
    }

    public static Column column(int x, int z) {
        RealmPlan p = plan();
        int X = x + p.ox, Z = z + p.oz;
        double radius = Math.hypot(x, z);
        ArenaLayout.Column original = radius < 450 ? ArenaLayout.column(x, z) : null;
        // Inside radius 70 the arena column is used as is, with lava fixed at 52.
        if (radius < 70) return new Column(x, z, original.terrain(), 52, original.top(), original.fissure(),
            Region.DUNES, null, 0, 0, original);

        int h = settlementTerrain(x, z);
        Region region = region(x, z);
        Ruin ruin = near(x, z);
        double oldSignal = Math.sin(X * 0.012 + Math.sin(Z * 0.014)) * Math.cos(Z * 0.019);
        double newSignal = Math.sin((X + noise(X / 190.0, Z / 190.0) * 150.0) * 0.010 + Math.sin(Z * 0.0065) * 2.2);
        // Blends from the old to the new channel signal as radius goes from 300 to 820.
        double channel = Math.abs(lerp(oldSignal, newSignal, MotionCurves.ease((radius - 300.0) / 520.0)));
        double width = 0.035 + Math.pow(noise(X / 380.0, Z / 380.0), 2) * 0.18;
        double crater = Math.hypot(Math.floorMod(X + 320, 640) - 320, Math.floorMod(Z + 320, 640) - 320);
        // Lava seas and caldera crater centres beyond 850 get a fixed negative channel instead of
        // the width-adjusted one.
        if (region == Region.LAVA_SEA && radius > 850.0
            || region == Region.CALDERA && crater < 45.0 && radius > 850.0) channel = -0.18;
        else channel -= width;
        double riverSignal = CivilizationLandscape.riverSignal(x, z, channel);
        boolean river = riverSignal < 0.0;
        // Lava level comes from noise and always stays at least 5 below ground.
        int lava = Math.min(h - 5,
            (int) (61 + noise(X / 530.0, Z / 530.0) * 27 + noise(X / 160.0, Z / 160.0) * 5));
        // Within 830 of the origin, lava is pulled toward 7 below ground.
        if (radius < 830.0) lava = Math.min(h - 5, (int) lerp(h - 7, lava, MotionCurves.ease((radius - 350.0) / 480.0)));

        // The giant river runs beside each group's fourth chapter and tapers away from it unless it is endless.
        Ruin giant = null; double giantV = 0.0, giantChannel = 0.0; boolean endless = false;
        for (var g : p.groups) {
            Ruin r = g.chapters[3];
            double v = z - r.z;
            // Endless rivers ignore the distance cutoff.
            if (!g.endlessRiver() && Math.abs(v) > 960) continue;
            // The channel centre runs 180 blocks east of the fourth chapter and meanders by up to
            // 49 blocks.
            double offset = x - r.x - 180 - Math.sin(v * 0.004) * 49.0;
            // Follow the nearest channel.
            if (giant == null || !(Math.abs(offset) >= Math.abs(giantChannel))) {
                giant = r; giantV = v; giantChannel = offset; endless = g.endlessRiver();
            }
        }
        // Finite rivers stay at full width until 700 blocks from the chapter along z, then narrow
        // as the ease argument goes from 0 to 1 at 950.
        double taper = giant == null ? 0.0
            : endless ? 1.0
            : 1.0 - MotionCurves.ease((Math.abs(giantV) - 700.0) / 250.0);
        double giantWidth = (12.0 + 5.0 * noise(X / 230.0, Z / 230.0)) * taper;
        double giantMargin = 8.0 * taper;
        if (giant != null && Math.abs(giantChannel) < giantWidth) {
            river = true;
            // Gaussian pull toward 20 below the chapter floor: full at v = 0, about 0.37 at 350
            // blocks away.
            double influence = Math.exp(-(giantV * giantV) / (350.0 * 350.0));
            lava = (int) Math.round(lerp(lava, giant.floor - 20, influence));
        }
        if (region == Region.LAVA_SEA && radius > 850.0) lava = Math.min(h - 4, 64);
        if (region == Region.CALDERA && crater < 45.0 && radius > 850.0) lava = Math.min(h - 4, 82);
        // Runs after the fixed sea and crater levels, so lava always ends at least 4 below ground.
        lava = Math.min(lava, h - 4);

        var route = VoyageInfrastructure.road(x, z);
        var aqueduct = VoyageInfrastructure.aqueduct(x, z);
        boolean road = route != null && route.distance() < route.width();
        int u = 0, v = 0;
        if (ruin != null) {
            u = x - ruin.x; v = z - ruin.z;
            int save = u;
            // Rotates into the ruin's frame: with turn 1, (u, v) = (10, 0) becomes (0, 10); turn 2
            // negates both.
            switch (ruin.turn) { case 1 -> { u = -v; v = save; } case 2 -> { u = -u; v = -v; } case 3 -> { u = v; v = -save; } default -> {} }
        }
        if (riverSignal < 0.09 || giant != null && Math.abs(giantChannel) < giantWidth + giantMargin)
            h = Math.max(h, lava + 3);
        // Top bounds the column's non-air blocks: at least 23 above ground, and raised for lava,
        // ruins, the arena, roads and aqueducts, capped at 511.
        int top = Math.max(h + 23, Math.max(river ? lava : 0, ruin == null ? 0 : ruin.floor + ruin.height()));
        if (original != null) top = Math.max(top, original.top());
        if (route != null) top = Math.max(top, route.deck() + 3);
        if (aqueduct != null) top = Math.max(top, aqueduct.deck() + 3);
        return new Column(x, z, h, lava, Math.min(511, top), river, region, ruin, u, v, original,
            road, route, aqueduct);
    }

    public static ArenaLayout.Material at(Column c, int y) { return at(c, y, false); }

    public static ArenaLayout.Material at(Column c, int y, boolean restored) {
        if (c.old != null) {
            ArenaLayout.Material m = ArenaLayout.at(c.old, y);
            // Inside the original arena, or above its terrain, the old layout takes precedence.
            if (c.old.radius() < 70 || (y > Math.max(c.old.terrain(), 52) && m != ArenaLayout.Material.AIR))
                return m == ArenaLayout.Material.DEEPSLATE ? ArenaLayout.Material.ABYSSAL : m;
        }
        // Runs after the arena check, so arena materials are returned before this range test.
        if (y < 0 || y > 511) return ArenaLayout.Material.AIR;
        if (y == 0) return ArenaLayout.Material.BEDROCK;
        if (c.ruin != null) {
            ArenaLayout.Material r = VoyageArchitecture.at(c, y, restored);
            // Structure air does not carve into a lava river below its surface.
            if (r != null && (r != ArenaLayout.Material.AIR || !c.river || y > c.lava)) return r;
        }
        // Aqueducts are checked before roads, so the aqueduct wins where both apply.
        ArenaLayout.Material transport = VoyageInfrastructure.at(c.aqueduct, c.ground, c.lava, c.river, y);
        if (transport != null) return transport;
        transport = VoyageInfrastructure.at(c.route, c.ground, c.lava, c.river, y);
        if (transport != null) return transport;
        // Remnants only appear on plain ground away from ruins, rivers, roads and aqueducts.
        if (c.ruin == null && !c.river && c.route == null && c.aqueduct == null) {
            ArenaLayout.Material remnant = VoyageInfrastructure.remnant(c.x, y, c.z, c.ground);
            if (remnant != null) return remnant;
        }

        if (c.river) {
            // With lava at 60: 55 and below is ABYSSAL, 56–57 OBSIDIAN, 58–60 LAVA, and above is
            // AIR.
            if (y <= c.lava - 5) return ArenaLayout.Material.ABYSSAL;
            if (y < c.lava - 2) return ArenaLayout.Material.OBSIDIAN;
            if (y <= c.lava) return ArenaLayout.Material.LAVA;
            return ArenaLayout.Material.AIR;
        }
        if (c.ruin == null && y >= c.ground - 3 && y <= c.ground + 20 && Math.hypot(c.x, c.z) > 750.0) {
            // At most one basalt outcrop per 96-block cell, chosen by the cell's seed.
            int cx = Math.floorDiv(c.x, 96), cz = Math.floorDiv(c.z, 96);
            long seed = plan().hash(cx + 451, cz - 206);
            // One cell in seven has an outcrop; its centre is 35 to 61 blocks into the cell on
            // each axis.
            if (Math.floorMod(seed, 7) == 0) {
                int ox = cx * 96 + 35 + Math.floorMod((int)seed, 27);
                int oz = cz * 96 + 35 + Math.floorMod((int)(seed >>> 32), 27);
                int base = terrain(ox, oz);
                // Five rocks step 3.5 blocks along x and shift along z, each shorter by 2 and
                // narrower by 0.5.
                for (int rock = 0; rock < 5; rock++) {
                    double dx = c.x - ox - rock * 3.5, dz = c.z - oz + (rock - 2) * 3.3, dy = y - base + 2;
                    // Rotates into a tilted frame; peaks drop on the +u side, and slices narrow
                    // with height and lean by 0.13 per block.
                    double u = dx * 0.91 + dz * 0.41, v = dz * 0.91 - dx * 0.41;
                    double peak = 15 - rock * 2 - Math.max(0.0, u) * 0.42;
                    double half = 6.5 - rock * 0.5 - Math.max(0.0, dy) * 0.14;
                    if (dy >= -5 && dy <= peak && Math.abs(u - dy * 0.13) <= half
                        && Math.abs(v) <= half * 0.7 && Math.abs(u - dy * 0.13) + Math.abs(v) < half * 1.43)
                        return Math.floorMod(y - base + rock * 3, 6) == 0 ? ArenaLayout.Material.POLISHED_BASALT : ArenaLayout.Material.BASALT;
                }
            }
        }
        // Strata: the top five blocks are sand, the next eight black sandstone, and below that
        // abyssal stone.
        if (y > c.ground) return ArenaLayout.Material.AIR;
        if (y < c.ground - 12) return ArenaLayout.Material.ABYSSAL;
        if (y < c.ground - 4) return ArenaLayout.Material.BLACK_SANDSTONE;
        return ArenaLayout.Material.BLACK_SAND;
    }
}
