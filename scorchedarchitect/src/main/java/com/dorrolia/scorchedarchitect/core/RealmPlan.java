/*
 * Builds and serializes a world layout: a home group of five chapter sites and any expedition
 * groups added later, each fixed by a center and a seed. Chapter rings come from seeded random
 * draws. A ring is accepted only if spacing, origin-clearance, river-line and terrain checks pass,
 * with fallbacks that loosen the checks and finally reuse the classic offsets. withExpedition and
 * parse build new plans rather than changing one. The definition string records the base seed and
 * every expedition, so parse can rebuild the same groups. Lookups find a point's nearest group and
 * the chapters filed in its 1024-block cell.
 */
package com.dorrolia.scorchedarchitect.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SplittableRandom;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiPredicate;

/**
 * A deterministic plan of the home group and any later expedition groups: each group's
 * index, center, seed, chapter sites and water. It can be written to and read back from a
 * compact definition string.
 */
public final class RealmPlan {

    /**
     * Minimum distance between any two group centers when a new expedition is placed.
     */
    public static final int EXPEDITION_SPACING = 5_600;
    public static final int NEW_LAND_RADIUS = 3_400;
    /**
     * Chapter offsets of the classic home ring; these are used directly there and, shifted to the
     * center, as the last-resort ring of a planned group.
     */
    static final int[][] CLASSIC_SITES = {
            {960, -448},
            {320, -1024},
            {-640, -800},
            {-1024, 352},
            {512, 1152}
    };
    static final int[][] CLASSIC_WATER = {
            {-960, -1120}, {-1480, -1120}, {-1480, 780}, {-420, 1640}, {850, 1640}, {850, 1440}
    };
    /**
     * Footprint radius for each chapter index; it sets pair spacing, ground sample spacing, and
     * how far the water and arrival points reach.
     */
    private static final int[] RADII = {224, 256, 272, 224, 320};
    // Largest height difference allowed across the sampled ground of one chapter site.
    static final int GROUND_SPREAD = 100;
    /**
     * Shared empty result for cells where no chapter is filed.
     */
    private static final VoyageLayout.Ruin[] NONE = new VoyageLayout.Ruin[0];

    /**
     * One ring of five chapters with its water line and, for expeditions, an arrival point;
     * nothing changes after construction except the lazily cached roads.
     */
    public static final class Group {
        public final int index;
        public final int x;
        public final int z;
        public final long seed;
        final boolean classic;
        final VoyageLayout.Ruin[] chapters;
        final int[][] water;
        /**
         * Null for home groups; arrival() then reports {0, 0}.
         */
        final int[] arrival;
        // Built lazily on first use.
        private volatile VoyageRoadNetwork.Roads roads;

        private Group(int index, int x, int z, long seed, boolean classic,
                      VoyageLayout.Ruin[] chapters, int[][] water, int[] arrival) {
            this.index = index;
            this.x = x;
            this.z = z;
            this.seed = seed;
            this.classic = classic;
            this.chapters = chapters;
            this.water = water;
            this.arrival = arrival;
        }

        public VoyageLayout.Ruin chapter(int broken) {
            // floorMod wraps any count onto the five chapters, so -1 gives chapter 4 and 7 gives
            // chapter 2.
            return chapters[Math.floorMod(broken, 5)];
        }

        public boolean home() {
            return index == 0;
        }

        public int[] arrival() {
            // Returns a copy so callers cannot alter the stored point.
            return arrival == null ? new int[]{0, 0} : arrival.clone();
        }

        boolean endlessRiver() {
            return classic;
        }

        VoyageRoadNetwork.Roads roads() {
            // Double-checked locking: the volatile read skips the lock once roads are built, and
            // the second read inside the lock stops two threads from both building them.
            VoyageRoadNetwork.Roads current = roads;
            if (current != null) return current;
            synchronized (this) {
                current = roads;
                if (current == null) roads = current = VoyageRoadNetwork.build(this);
                return current;
            }
        }

        static Group classicHome() {
            var chapters = new VoyageLayout.Ruin[5];
            for (int i = 0; i < 5; i++) {
                int cx = CLASSIC_SITES[i][0];
                int cz = CLASSIC_SITES[i][1];
                chapters[i] = landmark(i, cx, cz, 0, 0, 0);
            }
            return new Group(0, 0, 0, 0L, true, chapters, CLASSIC_WATER, null);
        }

        static Group planned(int index, int cx, int cz, long seed, int ox, int oz) {
            return planned(index, cx, cz, seed, ox, oz, false);
        }

        static Group planned(int index, int cx, int cz, long seed, int ox, int oz,
                             boolean candidateOnly) {
            // Only the home ring (index 0) uses the wider distances and the origin check in
            // geometry().
            boolean near = index == 0;
            int[][] local = null;
            // In candidate mode every one of the 700 attempts requires the ground check, so
            // failure returns null; otherwise attempts 700 to 899 accept geometry alone.
            int attempts = candidateOnly ? 700 : 900;
            for (int attempt = 0; attempt < attempts && local == null; attempt++) {
                // Each attempt reseeds from the group seed and the attempt number, so the same
                // inputs always yield the same ring.
                var rng = new SplittableRandom(mix(seed, attempt));
                var draft = new int[5][2];
                double start = rng.nextDouble() * Math.PI * 2, direction = rng.nextBoolean() ? 1 : -1, total = 0;
                var sectors = new double[5];
                for (int i = 0; i < 5; i++) {
                    // Five random sector weights are divided by their total, so the steps sum to
                    // one full turn from a random start angle in a random direction.
                    sectors[i] = 0.80 + rng.nextDouble() * 0.45;
                    total += sectors[i];
                }
                for (int i = 0; i < 5; i++) {
                    // Home chapters sit 980 to 1300 blocks out and others 860 to 1240, with
                    // chapter 4 another 110 further; positions snap to multiples of 16.
                    double distance = (near ? 980 : 860) + rng.nextDouble() * (near ? 320 : 380)
                            + (i == 4 ? 110 : 0);
                    draft[i][0] = cx + round16(Math.cos(start) * distance);
                    draft[i][1] = cz + round16(Math.sin(start) * distance);
                    start += direction * sectors[i] / total * Math.PI * 2;
                }
                // After 700 attempts the ground check is dropped and only the geometry must hold.
                if (geometry(draft, near) && (attempt >= 700 || ground(draft, ox, oz))) {
                    local = draft;
                }
            }
            if (local == null && candidateOnly) return null;
            // Fallback ring: the classic offsets moved to this center, used without any checks.
            if (local == null) {
                local = new int[5][2];
                for (int i = 0; i < 5; i++) {
                    local[i][0] = cx + CLASSIC_SITES[i][0];
                    local[i][1] = cz + CLASSIC_SITES[i][1];
                }
            }
            var chapters = new VoyageLayout.Ruin[5];
            for (int i = 0; i < 5; i++) chapters[i] = landmark(i, local[i][0], local[i][1], index, ox, oz);
            // Water is laid around the ring that was finally chosen.
            double reach = 0;
            for (int i = 0; i < 5; i++)
                reach = Math.max(reach, Math.hypot(local[i][0] - cx, local[i][1] - cz) + RADII[i] * 1.42);
            int[] arrival = null;
            if (!near) {
                // The arrival lies on the line from the center toward the world origin, 220 blocks
                // past reach; for a center at (6400, 0) and reach 1454.4, that is about (4726, 0).
                double bearing = Math.atan2(-cz, -cx);
                arrival = new int[]{
                        cx + (int) Math.round(Math.cos(bearing) * (reach + 220)),
                        cz + (int) Math.round(Math.sin(bearing) * (reach + 220))
                };
            }
            return new Group(index, cx, cz, seed, false, chapters, water(local, cx, cz, reach), arrival);
        }

        private static VoyageLayout.Ruin landmark(int i, int x, int z, int set, int ox, int oz) {
            int height = VoyageLayout.naturalTerrain(x, z, ox, oz);
            // Chapters 0 to 3 get a floor 5 above natural terrain, capped at 124. Chapter 4 gets
            // terrain plus 37, capped at 136, then 100 more. For terrain 80 that gives 85 for
            // chapter 0 and 217 for chapter 4.
            int base = Math.min(i == 4 ? 136 : 124, height + (i == 4 ? 42 - 5 : 5));
            int floor = i == 4 ? base + 100 : base;
            return new VoyageLayout.Ruin(x, z, floor, i, 0, VoyageLayout.hash(x, z), i, set);
        }

        private static boolean geometry(int[][] chapters, boolean home) {
            // Every pair must be at least both radii plus 380 apart, for example 924 for chapters
            // 0 and 4.
            for (int i = 0; i < 5; i++)
                for (int j = i + 1; j < 5; j++)
                    if (Math.hypot(chapters[i][0] - chapters[j][0], chapters[i][1] - chapters[j][1])
                            < RADII[i] + RADII[j] + 380) return false;
            // The home ring must keep clear of the origin.
            if (home) for (int i = 0; i < 5; i++)
                if (Math.hypot(chapters[i][0], chapters[i][1]) < RADII[i] * 1.42 + 620) return false;
            // A line at chapter 3's x plus 180 is kept clear: another chapter fails if it lies
            // within its radius plus 120 of that x and within 1000 plus its radius of chapter 3's
            // z.
            int river = chapters[3][0] + 180;
            for (int j = 0; j < 5; j++) {
                if (j == 3) continue;
                if (Math.abs(chapters[j][0] - river) < RADII[j] + 120
                        && Math.abs(chapters[j][1] - chapters[3][1]) < 1000 + RADII[j]) return false;
            }
            return true;
        }

        private static boolean ground(int[][] chapters, int ox, int oz) {
            for (int i = 0; i < 5; i++) {
                int radius = RADII[i];
                int lava = 0, low = Integer.MAX_VALUE, high = Integer.MIN_VALUE;
                // A chapter whose center lies in the lava sea fails at once.
                if (VoyageLayout.region(chapters[i][0], chapters[i][1], ox, oz)
                        == VoyageLayout.Region.LAVA_SEA) return false;
                // A 5 by 5 grid spaced half a radius apart covers the square out to one radius.
                // The ring is rejected if more than 3 of the 25 samples lie in lava sea or if the
                // height spread exceeds GROUND_SPREAD.
                for (int a = -2; a <= 2; a++) for (int b = -2; b <= 2; b++) {
                    int x = chapters[i][0] + a * radius / 2, z = chapters[i][1] + b * radius / 2;
                    int height = VoyageLayout.naturalTerrain(x, z, ox, oz);
                    low = Math.min(low, height);
                    high = Math.max(high, height);
                    if (VoyageLayout.region(x, z, ox, oz) == VoyageLayout.Region.LAVA_SEA) lava++;
                }
                if (lava > 3 || high - low > GROUND_SPREAD) return false;
            }
            return true;
        }

        private static int[][] water(int[][] chapters, int cx, int cz, double reach) {
            double radius = reach + 130;
            double eastern = Math.atan2(chapters[2][1] - cz, chapters[2][0] - cx);
            double western = Math.atan2(chapters[4][1] - cz, chapters[4][0] - cx);
            // The sweep from chapter 2's bearing to chapter 4's is wrapped into (-pi, pi], so the
            // arc takes the shorter way round.
            double sweep = western - eastern;
            while (sweep > Math.PI) sweep -= Math.PI * 2;
            while (sweep <= -Math.PI) sweep += Math.PI * 2;
            // Arc pieces span at most 10 degrees, with at least 2; a 95-degree sweep gives 10
            // pieces, 11 arc points and 13 points in all, counting both endpoints.
            int segments = Math.max(2, (int) Math.ceil(Math.abs(sweep) / Math.toRadians(10)));
            var out = new ArrayList<int[]>();
            double easternReach = Math.hypot(chapters[2][0] - cx, chapters[2][1] - cz)
                    + RADII[2] * 1.42 + 24;
            double westernReach = Math.hypot(chapters[4][0] - cx, chapters[4][1] - cz)
                    + RADII[4] * 1.42 + 24;
            // Endpoints just beyond chapters 2 and 4, joined by an arc at the outer radius.
            out.add(new int[]{cx + (int) Math.round(Math.cos(eastern) * easternReach),
                    cz + (int) Math.round(Math.sin(eastern) * easternReach)});
            for (int i = 0; i <= segments; i++) {
                double angle = eastern + sweep * i / segments;
                out.add(new int[]{cx + (int) Math.round(Math.cos(angle) * radius),
                        cz + (int) Math.round(Math.sin(angle) * radius)});
            }
            out.add(new int[]{cx + (int) Math.round(Math.cos(western) * westernReach),
                    cz + (int) Math.round(Math.sin(western) * westernReach)});
            return out.toArray(int[][]::new);
        }
    }

    private final boolean classic;
    private final long seed;
    final int ox, oz, sx, sz;
    final Group[] groups;
    private final Map<Long, VoyageLayout.Ruin[]> index;
    private final String definition;

    private RealmPlan(boolean classic, long seed, int ox, int oz, Group[] groups) {
        this.classic = classic;
        this.seed = seed;
        this.groups = groups;
        this.ox = ox;
        this.oz = oz;
        // Hash offsets come from salts 3 and 4; the classic plan keeps both at zero.
        sx = classic ? 0 : offset(seed, 3);
        sz = classic ? 0 : offset(seed, 4);
        // The cell index exists only when there are expeditions; landmarks() otherwise returns the
        // home chapters.
        index = groups.length > 1 ? index(groups) : null;
        // The format is "classic" or "seeded:<seed>", followed by
        // ";expedition:<index>:<x>:<z>:<seed>" for each expedition in group order, which is
        // exactly what parse reads.
        var summary = new StringBuilder(classic ? "classic" : "seeded:" + seed);
        for (int i = 1; i < groups.length; i++) {
            var group = groups[i];
            summary.append(";expedition:").append(group.index).append(':').append(group.x)
                    .append(':').append(group.z).append(':').append(group.seed);
        }
        definition = summary.toString();
    }

    /**
     * Holds the classic plan, built on first use.
     */
    private static final class Classic {
        /**
         * Initialized when classic() first touches this holder class, under the JVM's
         * class-initialization lock.
         */
        static final RealmPlan PLAN = new RealmPlan(true, 0, 0, 0, new Group[]{Group.classicHome()});
    }

    public static RealmPlan classic() {
        return Classic.PLAN;
    }

    /**
     * Depends only on the seed: tries up to 64 terrain offsets for a home ring that passes the
     * strict checks, then falls back to the first offset without them.
     */
    public static RealmPlan seeded(long seed) {
        // Attempt k draws terrain offsets from salts 1+2k and 2+2k and the home seed from salt
        // 5+k. The fallback reuses k = 0's values with relaxed checks, and it cannot return null.
        for (int k = 0; k < 64; k++) {
            int ox = offset(seed, 1 + 2 * k), oz = offset(seed, 2 + 2 * k);
            var home = Group.planned(0, 0, 0, mix(seed, 5 + k), ox, oz, true);
            if (home != null) return new RealmPlan(false, seed, ox, oz, new Group[]{home});
        }
        int ox = offset(seed, 1), oz = offset(seed, 2);
        return new RealmPlan(false, seed, ox, oz, new Group[]{Group.planned(0, 0, 0, mix(seed, 5), ox, oz)});
    }

    /**
     * Starts building every group's roads in the background.
     */
    void prepareRoads() {
        // Each build runs on the common pool and lands in the group's cached roads; a later
        // roads() call either finds the result or builds under the same lock.
        for (Group group : groups) CompletableFuture.runAsync(group::roads);
    }

    public boolean isClassic() {
        return classic;
    }

    public long seed() {
        return seed;
    }

    public int groups() {
        return groups.length;
    }

    public Group group(int index) {
        // Index 0, negative indexes and indexes past the end all resolve to the home group.
        return index <= 0 || index >= groups.length ? groups[0] : groups[index];
    }

    public Group home() {
        return groups[0];
    }

    public String definition() {
        return definition;
    }

    @Override
    public String toString() {
        return definition;
    }

    public static RealmPlan parse(String text) {
        // Blank text, an unknown head or an unparseable seed all give the classic plan.
        if (text == null || text.isBlank()) return classic();
        String[] parts = text.trim().split(";");
        RealmPlan base;
        try {
            base = parts[0].equals("classic") ? classic()
                    : parts[0].startsWith("seeded:") ? seeded(Long.parseLong(parts[0].substring(7))) : classic();
        } catch (NumberFormatException ignored) {
            base = classic();
        }
        var next = new ArrayList<Group>(Arrays.asList(base.groups));
        for (int i = 1; i < parts.length; i++) {
            String[] piece = parts[i].split(":");
            if (piece.length != 5 || !piece[0].equals("expedition")) continue;
            try {
                int index = Integer.parseInt(piece[1]);
                int x = Integer.parseInt(piece[2]);
                int z = Integer.parseInt(piece[3]);
                long seed = Long.parseLong(piece[4]);
                // Entries must come in sequence: with only the home group, the next accepted index
                // is 1, so an entry numbered 2 is skipped.
                if (index != next.size()) continue;
                // The group is rebuilt from its origin and seed alone.
                next.add(Group.planned(index, x, z, seed, base.ox, base.oz));
            } catch (NumberFormatException ignored) {
                // A malformed entry is skipped.
            }
        }
        // When no expedition entry was accepted, the base plan itself is returned.
        return next.size() == base.groups.length ? base : new RealmPlan(
                base.classic, base.seed, base.ox, base.oz, next.toArray(Group[]::new));
    }

    /**
     * Adds one expedition group, first requiring its chapters to pass the ground checks and,
     * if no origin allows that, retrying without them.
     */
    public RealmPlan withExpedition(BiPredicate<Integer, Integer> fits) {
        // The relaxed pass can still return null when no ring point passes the spacing and fits
        // tests.
        RealmPlan plan = withExpedition(fits, true);
        return plan != null ? plan : withExpedition(fits, false);
    }

    private RealmPlan withExpedition(BiPredicate<Integer, Integer> fits,
                                     boolean strictGround) {
        int set = groups.length;
        // Classic plans take their band rotations and group seeds from this fixed value instead of
        // a seed.
        long world = classic ? 1629590885823978L : seed;
        for (int band = 0; band < 48; band++) {
            // Bands start at radius 6400 and grow by 1400 over 48 steps. Each band holds about one
            // point per 2400 blocks of circumference, with at least 10; the first band has 17.
            int radius = 6_400 + band * 1_400;
            int count = Math.max(10, (int) Math.round(2 * Math.PI * radius / 2_400));
            double rotation = unit(mix(world, 1_000 + band)) * Math.PI * 2;
            for (int n = 0; n < count; n++) {
                double angle = rotation + n * Math.PI * 2 / count;
                int x = round16(Math.cos(angle) * radius);
                int z = round16(Math.sin(angle) * radius);
                if (apart(x, z) && (!classic || Math.abs(x - (CLASSIC_SITES[3][0] + 180)) >= 2_600)
                        && fits.test(x, z)) {
                    var planned = Group.planned(set, x, z,
                            mix(world ^ set * 0x9E3779B97F4A7C15L, x * 31L + z), ox, oz, strictGround);
                    if (planned != null) {
                        var next = Arrays.copyOf(groups, set + 1);
                        next[set] = planned;
                        return new RealmPlan(classic, seed, ox, oz, next);
                    }
                }
            }
        }
        return null;
    }

    private boolean apart(int x, int z) {
        for (Group group : groups)
            if (Math.hypot(x - group.x, z - group.z) < EXPEDITION_SPACING) return false;
        return true;
    }

    public Group groupAt(int x, int z) {
        // With one group the search is skipped; otherwise ties keep the earlier group.
        if (groups.length == 1) return groups[0];
        Group best = groups[0];
        double nearest = Double.MAX_VALUE;
        for (Group group : groups) {
            double distance = Math.hypot(x - group.x, z - group.z);
            if (distance < nearest) {
                nearest = distance;
                best = group;
            }
        }
        return best;
    }

    VoyageLayout.Ruin[] landmarks(int x, int z) {
        if (index == null) return groups[0].chapters;
        // For ints, x >> 10 equals floorDiv by 1024, matching the cells used by index(); a point
        // whose cell holds no chapter gets NONE.
        VoyageLayout.Ruin[] local = index.get(key(x >> 10, z >> 10));
        return local == null ? NONE : local;
    }

    private static Map<Long, VoyageLayout.Ruin[]> index(Group[] groups) {
        var buckets = new HashMap<Long, List<VoyageLayout.Ruin>>();
        // Each chapter is filed in every 1024-block cell within this distance of it.
        int reach = 4_025;
        for (Group group : groups)
            for (VoyageLayout.Ruin ruin : group.chapters)
                for (int a = Math.floorDiv(ruin.x() - reach, 1024); a <= Math.floorDiv(ruin.x() + reach, 1024); a++)
                    for (int b = Math.floorDiv(ruin.z() - reach, 1024); b <= Math.floorDiv(ruin.z() + reach, 1024); b++)
                        buckets.computeIfAbsent(key(a, b), ignored -> new ArrayList<>()).add(ruin);
        var out = new HashMap<Long, VoyageLayout.Ruin[]>();
        buckets.forEach((key, value) -> out.put(key, value.toArray(VoyageLayout.Ruin[]::new)));
        return out;
    }

    public long hash(long x, long z) {
        // Coordinates are shifted by the plan's seeded offsets, so seeded plans hash differently
        // from the classic plan, where both offsets are zero.
        return VoyageLayout.hash(x + sx, z + sz);
    }

    double unit(long x, long z) {
        // Keeps the top 53 bits and scales them into [0, 1).
        return (hash(x, z) >>> 11) * 0x1.0p-53;
    }

    private static long key(int a, int b) {
        // The first cell goes in the high 32 bits; masking the second keeps a negative value from
        // spilling into them.
        return ((long) a << 32) ^ (b & 0xFFFFFFFFL);
    }

    private static int offset(long seed, int salt) {
        // Results fall in -200000 to 199999.
        return (int) Math.floorMod(mix(seed, salt), 400_000L) - 200_000;
    }

    /**
     * A deterministic multiply-and-xorshift mix: the same seed and salt always give the same
     * value, which makes every plan reproducible.
     */
    static long mix(long seed, long salt) {
        long n = seed * 0x9E3779B97F4A7C15L + salt * 0xBF58476D1CE4E5B9L + 7146057691288625177L;
        n = (n ^ (n >>> 30)) * 0xBF58476D1CE4E5B9L;
        n = (n ^ (n >>> 27)) * 0x94D049BB133111EBL;
        return n ^ (n >>> 31);
    }

    private static double unit(long n) {
        return (n >>> 11) * 0x1.0p-53;
    }

    private static int round16(double value) {
        // Rounds to the nearest multiple of 16; for example, 1000 gives 62.5, which rounds to 63,
        // so the result is 1008.
        return (int) Math.round(value / 16) * 16;
    }
}
