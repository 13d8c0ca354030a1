/*
 * Finds settlements and nearby road geometry for a world position. Towns come from VoyageLayout
 * landmarks or from one procedural candidate per 2304-block grid cell, and district and facing
 * derive layout choices from a town. road gathers street segments from nearby towns plus
 * connectors from roadside ruins to the road network, then keeps the closest single segment.
 * Segment lists and spatial indexes live in per-thread caches that are emptied whenever
 * VoyageLayout.plan() returns a different plan object.
 */
package com.dorrolia.scorchedarchitect.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class VoyageCivilization {
    public static final int SPACING = 2304;
    public static final int RADIUS = 590;

    public record Town(int x, int z, int theme, int chapter) {
        /**
         * Packs x into the high 32 bits and z into the low 32, so distinct coordinates give
         * distinct keys; bucket and roadside use the same packing.
         */
        public long key() { return ((long)x << 32) ^ (z & 0xffffffffL); }
    }

    /**
     * distance is the horizontal gap to the nearest segment, height the segment height
     * interpolated there, and side the signed perpendicular offset.
     */
    public record Road(double distance, double height, double along, double side,
                       int cutCover, int facing) { }

    private record Segment(int ax, int az, int ay, int bx, int bz, int by) { }

    /**
     * Access-ordered map that evicts the least recently used entry once it holds more than 64.
     */
    private static final class PlanCache<V> extends LinkedHashMap<Long,V> {
        private RealmPlan plan;
        PlanCache() { super(64, .75f, true); }
        @Override protected boolean removeEldestEntry(Map.Entry<Long, V> e) { return size() > 64; }
        /**
         * Callers go through this before each use so entries built under an earlier plan are
         * dropped; plans are compared by identity.
         */
        PlanCache<V> current() {
            var p = VoyageLayout.plan();
            if (p != plan) { clear(); plan = p; }
            return this;
        }
    }

    /**
     * Each thread gets its own cache, since LinkedHashMap is not synchronised.
     */
    private static final ThreadLocal<PlanCache<Map<Long, List<Segment>>>> STREETS =
        ThreadLocal.withInitial(PlanCache::new);
    private static final ThreadLocal<PlanCache<List<Segment>>> ROADSIDE =
        ThreadLocal.withInitial(PlanCache::new);

    private VoyageCivilization() { }

    public static Town town(int x, int z) {
        return town(x, z, RADIUS);
    }

    private static Town town(int x, int z, int reach) {
        // Landmarks take priority over procedural towns; with <=, a later landmark at equal
        // distance replaces an earlier one.
        Town closest = null; double nearest = reach;
        for (var s : VoyageLayout.landmarks(x, z)) {
            double distance = Math.hypot(x - s.x(), z - s.z());
            if (distance <= nearest) {
                nearest = distance; closest = new Town(s.x(), s.z(), s.chapter(), s.chapter());
            }
        }
        if (closest != null) return closest;
        int gridX = Math.floorDiv(x, SPACING), gridZ = Math.floorDiv(z, SPACING);
        long seed = VoyageLayout.plan().hash(gridX + 2301, gridZ - 916);
        // floorMod(...,321) minus 160 keeps the town within 160 blocks of the cell centre on each
        // axis.
        int tx = gridX * SPACING + SPACING / 2 + Math.floorMod((int)seed, 321) - 160;
        int tz = gridZ * SPACING + SPACING / 2 + Math.floorMod((int)(seed >>> 32), 321) - 160;
        // Rejects candidates within 1450 of the world origin, beyond reach, or within 1360 of a
        // landmark.
        if (Math.hypot(tx, tz) < 1450 || Math.hypot(x - tx, z - tz) > reach) return null;
        for (var s : VoyageLayout.landmarks(tx, tz))
            if (Math.hypot(tx - s.x(), tz - s.z()) < 1360) return null;
        // Theme 0..4 comes from other seed bits; chapter -1 marks a procedural town.
        return new Town(tx, tz, Math.floorMod((int)(seed >>> 16), 5), -1);
    }

    public static int district(Town t, int x, int z, long seed) {
        final int[][] uses = {{0,4,5,8,11,2},{1,9,2,0,7,4},{10,7,11,0,8,3},
            {6,4,3,9,7,5},{11,1,10,0,7,9}};
        double angle = Math.atan2(z - t.z, x - t.x);
        // atan2 plus π spans 0 to 2π, and times 3/π splits it into six 60-degree wedges; a point
        // due +X of the town has angle 0, giving wedge 3.
        int wedge = Math.floorMod((int)Math.floor((angle + Math.PI) * 3 / Math.PI), 6);
        // The seed's low bit rotates the wedge by one, and theme selects one of the five rows.
        return uses[t.theme][Math.floorMod(wedge + (int)(seed & 1), 6)];
    }

    public static int facing(Town t, int x, int z) {
        int dx = t.x - x, dz = t.z - z;
        // Points toward the town centre along the dominant axis: 3 for +X, 1 for -X, 2 for +Z, 0
        // for -Z; ties use the Z axis.
        return Math.abs(dx) > Math.abs(dz) ? dx > 0 ? 3 : 1 : dz > 0 ? 2 : 0;
    }

    public static double tradeDistance(int x, int z) {
        return VoyageRoadNetwork.distance(x, z);
    }

    private static double fraction(int x, int z, int ax, int az, int bx, int bz) {
        double dx = bx - ax, dz = bz - az;
        // Projects the point onto the segment and clamps the result to its ends; callers must skip
        // zero-length segments, as sample does.
        return Math.max(0, Math.min(1, ((x - ax) * dx + (z - az) * dz)
            / (dx * dx + dz * dz)));
    }

    public static Road road(int x, int z) {
        Road best = null;
        var streets = STREETS.get().current();
        for (var r : VoyageLayout.landmarks(x, z)) {
            if (Math.hypot(x - r.x(), z - r.z()) > 750) continue;
            var t = new Town(r.x(), r.z(), r.chapter(), r.chapter());
            // Each town's street index is built once per plan, then looked up by the 32-block
            // bucket that holds the point.
            best = closer(best, sample(streets.computeIfAbsent(t.key(), ignored -> index(streets(t)))
                .getOrDefault(bucket(x, z), List.of()), x, z));
        }
        var town = town(x, z, 750);
        // chapter < 0 limits this to procedural towns, since landmark towns were handled in the
        // loop above.
        if (town != null && town.chapter() < 0)
            best = closer(best, sample(streets.computeIfAbsent(town.key(),
                ignored -> index(streets(town))).getOrDefault(bucket(x, z), List.of()), x, z));
        // Ruin connectors compete with streets; closer keeps the earlier road when distances tie.
        return closer(best, sample(roadside(x, z), x, z));
    }

    private static Road closer(Road a, Road b) {
        return b == null ? a : a == null || b.distance < a.distance ? b : a;
    }

    private static Road sample(List<Segment> streets, int x, int z) {
        double best = Double.MAX_VALUE, height = 0, along = 0, side = 0;
        double cx = 0, cz = 0, nx = 0, nz = 0;
        for (var s : streets) {
            double dx = s.bx - s.ax, dz = s.bz - s.az, len = Math.hypot(dx, dz);
            if (len < .01) continue;
            double f = fraction(x, z, s.ax, s.az, s.bx, s.bz);
            double dist = Math.hypot(x - s.ax - dx * f, z - s.az - dz * f);
            if (dist < best) {
                best = dist; height = s.ay + (s.by - s.ay) * f;
                // along is measured from the world origin, not from the segment start; side is
                // positive toward the normal (-dz, dx).
                along = (x * dx + z * dz) / len;
                side = ((x - s.ax) * -dz + (z - s.az) * dx) / len;
                cx = s.ax + dx * f; cz = s.az + dz * f;
                nx = -dz / len; nz = dx / len;
            }
        }
        // Only segments within 9 blocks yield a Road; otherwise null, which closer ignores.
        return best < 9 ? new Road(best, height, along, side,
            RoadCutSupport.cover(cx, cz, nx, nz, 4), RoadCutSupport.facing(cx - x, cz - z)) : null;
    }

    private static List<Segment> roadside(int x, int z) {
        // Cached per 288-block cell, but the lookup collects ruins from the 3×3 surrounding cells.
        int cellX = Math.floorDiv(x, 288), cellZ = Math.floorDiv(z, 288);
        long key = ((long)cellX << 32) ^ (cellZ & 0xffffffffL);
        return ROADSIDE.get().current().computeIfAbsent(key, ignored -> {
            var result = new ArrayList<Segment>();
            for (int cx = cellX - 1; cx <= cellX + 1; cx++)
                for (int cz = cellZ - 1; cz <= cellZ + 1; cz++) {
                    var ruin = VoyageLayout.ruin(cx, cz);
                    if (ruin == null || town(ruin.x(), ruin.z()) != null) continue;
                    var nearest = VoyageRoadNetwork.nearest(ruin.x(), ruin.z());
                    // The connector ends 66 blocks from the ruin, rotated by turn: 0 gives
                    // (0,-66), 1 gives (-66,0), 2 gives (0,66), 3 gives (66,0).
                    int ox = 0, oz = -66;
                    switch (ruin.turn()) {
                        case 1 -> { int t = ox; ox = oz; oz = -t; }
                        case 2 -> { ox = -ox; oz = -oz; }
                        case 3 -> { int t = ox; ox = -oz; oz = t; }
                    }
                    result.add(new Segment(nearest.x(), nearest.z(), nearest.y() - 1,
                        ruin.x() + ox, ruin.z() + oz, ruin.floor() - 1));
                }
            return List.copyOf(result);
        });
    }

    private static long bucket(int x, int z) {
        return ((long)Math.floorDiv(x, 32) << 32) ^ (Math.floorDiv(z, 32) & 0xffffffffL);
    }

    private static Map<Long, List<Segment>> index(List<Segment> streets) {
        var grid = new HashMap<Long, List<Segment>>();
        for (var s : streets) {
            // Padding by 9 matches sample's 9-block cutoff, so any point that close to a segment
            // finds it in its own bucket.
            for (int x = Math.floorDiv(Math.min(s.ax, s.bx) - 9, 32);
                 x <= Math.floorDiv(Math.max(s.ax, s.bx) + 9, 32); x++)
                for (int z = Math.floorDiv(Math.min(s.az, s.bz) - 9, 32);
                     z <= Math.floorDiv(Math.max(s.az, s.bz) + 9, 32); z++)
                    grid.computeIfAbsent(((long)x << 32) ^ (z & 0xffffffffL), ignored -> new ArrayList<>()).add(s);
        }
        return grid;
    }

    private static List<Segment> streets(Town t) {
        return SettlementStreets.build(t).stream()
            .map(s -> new Segment(s.ax(), s.az(), s.ay(), s.bx(), s.bz(), s.by())).toList();
    }
}
