/*
 * Lays out road polylines for each realm group and answers queries against them. build chains five
 * A* searches on a 24-unit cell grid. Each search runs from the previous end cell to an approach
 * cell beside a chapter ruin, and a direct leg then joins that approach cell to the ruin's door.
 * The cells become height-tagged segments. The segments are kept per group in Roads, which also
 * buckets them into 32-unit tiles. The query methods find the group covering the point through
 * VoyageLayout.plan() and read its Roads. RELAXED counts searches that had to loosen their slope
 * limit.
 */
package com.dorrolia.scorchedarchitect.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.concurrent.atomic.AtomicInteger;

public final class VoyageRoadNetwork {
    /**
     * World units per search cell: cell (c.x, c.z) sits at world (c.x*24, c.z*24).
     */
    private static final int GRID = 24;
    /**
     * Largest cell distance on either axis from the group's centre cell; blocked rejects cells
     * beyond it, which keeps each search finite.
     */
    private static final int LIMIT = 108;
    public record Segment(int ax, int az, int ay, int bx, int bz, int by) {}
    public record Nearest(int x, int y, int z, double distance) {}
    static final class Roads {
        final List<Segment> segments;
        /**
         * Maps a tile key to every segment whose bounding box, widened by 10 units, touches that
         * 32-unit tile.
         */
        final Map<Long, List<Segment>> index;
        Roads(List<Segment> segments) {
            this.segments = segments;
            this.index = index(segments);
        }
    }
    private static Roads roads(int x, int z) { return VoyageLayout.plan().groupAt(x, z).roads(); }
    public static List<Segment> at(int x, int z) {
        // Uses the same key packing as index: tile x goes in the high 32 bits and tile z is masked
        // into the low 32, so negative z adds no sign bits. A tile with no road gives an empty
        // list.
        return roads(x, z).index.getOrDefault((((long) Math.floorDiv(x, 32) << 32) ^ (Math.floorDiv(z, 32) & 0xffffffffL)), List.of());
    }
    private static Map<Long, List<Segment>> index(List<Segment> path) {
        Map<Long, List<Segment>> out = new HashMap<>();
        for (Segment s : path) {
            // A segment joins every tile its padded box covers; one running from x=0 to x=40 spans
            // tiles floorDiv(-10,32)=-1 through floorDiv(50,32)=1.
            for (int bx = Math.floorDiv(Math.min(s.ax, s.bx) - 10, 32); bx <= Math.floorDiv(Math.max(s.ax, s.bx) + 10, 32); bx++)
                for (int bz = Math.floorDiv(Math.min(s.az, s.bz) - 10, 32); bz <= Math.floorDiv(Math.max(s.az, s.bz) + 10, 32); bz++)
                    out.computeIfAbsent(((long) bx << 32) ^ (bz & 0xffffffffL), ignored -> new ArrayList<>()).add(s);
        }
        return out;
    }

    private VoyageRoadNetwork() {}

    public static List<Segment> segments() { return VoyageLayout.plan().home().roads().segments; }

    public static List<Segment> segments(int x, int z) { return roads(x, z).segments; }

    /**
     * Returns null when the group has no segments; on a tie the earlier segment wins.
     */
    public static Nearest nearest(int x, int z) {
        Nearest best = null;
        for (Segment s : roads(x, z).segments) {
            double dx = s.bx - s.ax, dz = s.bz - s.az;
            // t projects the point onto the segment and is clamped to its ends; max(1, ...) keeps
            // a zero-length segment from dividing by zero, and t is 0 there.
            double t = Math.max(0.0, Math.min(1.0, ((x - s.ax) * dx + (z - s.az) * dz)
                    / Math.max(1.0, dx * dx + dz * dz)));
            double px = s.ax + dx * t, pz = s.az + dz * t;
            double d = Math.hypot(x - px, z - pz);
            if (best == null || d < best.distance())
                best = new Nearest((int) Math.round(px), (int) Math.round(s.ay + (s.by - s.ay) * t),
                        (int) Math.round(pz), d);
        }
        return best;
    }

    /**
     * Uses the same projection as nearest but returns only the distance, which is Double.MAX_VALUE
     * when there are no segments.
     */
    public static double distance(int x, int z) {
        double best = Double.MAX_VALUE;
        for (Segment s : roads(x, z).segments) {
            double dx = s.bx - s.ax, dz = s.bz - s.az, len = dx * dx + dz * dz;
            double t = Math.max(0.0, Math.min(1.0, ((x - s.ax) * dx + (z - s.az) * dz)
                    / Math.max(1.0, len)));
            best = Math.min(best, Math.hypot(x - s.ax - dx * t, z - s.az - dz * t));
        }
        return best;
    }

    static Roads build(RealmPlan.Group group) {
        ArrayList<Segment> out = new ArrayList<>();
        // The home group starts at cell (0, -22), which is world z -528 and the far end of the
        // extra home segment added at the end. Other groups start at their arrival point rounded
        // to the grid.
        Cell previous = group.home()
                ? new Cell(0, -528 / GRID)
                : new Cell(Math.round(group.arrival[0] / (float) GRID), Math.round(group.arrival[1] / (float) GRID));
        for (int i = 0; i < 5; i++) {
            VoyageLayout.Ruin r = group.chapter(i);
            int l = r.radius() + 72;
            // Chapter 3 is approached from the east, l units past its x. The others are approached
            // from l units on the negative-z side, with chapter 1 shifted 44 units toward negative
            // x.
            Cell next = i == 3
                    ? new Cell(Math.round((r.x() + l) / (float) GRID), Math.round((r.z() + 5) / (float) GRID))
                    : new Cell(Math.round((r.x() + (i == 1 ? -44 : 0)) / (float) GRID), Math.round((r.z() - l) / (float) GRID));
            List<Cell> path = search(previous, next, group);
            // Each pair of consecutive cells becomes a segment whose ends sit one unit above the
            // terrain.
            for (int j = 1; j < path.size(); j++) {
                Cell a = path.get(j - 1), b = path.get(j);
                int ax = a.x * GRID, az = a.z * GRID, bx = b.x * GRID, bz = b.z * GRID;
                out.add(new Segment(ax, az, VoyageLayout.terrain(ax, az) + 1,
                        bx, bz, VoyageLayout.terrain(bx, bz) + 1));
            }
            CivilizationAccess.Node door = CivilizationAccess.approach(i);
            int ax = next.x * GRID, az = next.z * GRID, ay = VoyageLayout.terrain(ax, az) + 1;
            int bx = r.x() + door.x(), bz = r.z() + door.z(), by = r.floor() + door.y();
            // The last door is reached by four legs: to a point 100 east of the door, along z to
            // mz, west to the door's x, then to the door. Height changes linearly with distance
            // over the first three legs, from ay to 10 below the door. Those legs are d1, 70 and
            // 100 long, so y1 and y2 fall at their shares of the run, and the last leg covers the
            // remaining 10.
            if (i == 4) {
                int mz = r.z() - 275, my = by - 10, tx = bx + 100, tz = r.z() - 345;
                double d1 = Math.hypot(tx - ax, tz - az), d2 = mz - tz, d3 = 100.0;
                double total = d1 + d2 + d3;
                int y1 = (int) Math.round(ay + (my - ay) * d1 / total);
                int y2 = (int) Math.round(ay + (my - ay) * (d1 + d2) / total);
                out.add(new Segment(ax, az, ay, tx, tz, y1));
                out.add(new Segment(tx, tz, y1, tx, mz, y2));
                out.add(new Segment(tx, mz, y2, bx, mz, my));
                out.add(new Segment(bx, mz, my, bx, bz, by));
            } else {
                out.add(new Segment(ax, az, ay, bx, bz, by));
            }
            // The next search starts from this approach cell, so the five paths join end to end.
            previous = next;
        }
        if (group.home()) out.add(new Segment(0, -350, VoyageLayout.terrain(0, -350) + 1, 0, -528, VoyageLayout.terrain(0, -528) + 1));
        return new Roads(List.copyOf(out));
    }

    private static boolean blocked(Cell c, RealmPlan.Group group) {
        // The group centre in cells is the middle of the LIMIT box.
        int gx = Math.round(group.x / (float) GRID), gz = Math.round(group.z / (float) GRID);
        if (Math.abs(c.x - gx) > LIMIT || Math.abs(c.z - gz) > LIMIT) return true;
        int x = c.x * GRID, z = c.z * GRID;
        // For home, roads stay out of a 470-unit circle around the origin.
        if (group.home() && Math.hypot(x, z) < 470) return true;
        for (VoyageLayout.Ruin r : group.chapters)
            if (Math.abs(x - r.x()) < r.radius() + 26 && Math.abs(z - r.z()) < r.radius() + 26) return true;
        return false;
    }

    private static List<Cell> search(Cell start, Cell end, RealmPlan.Group group) {
        // The grade limit per step starts at 10.8, then 21.6, then none. Each failed try
        // increments RELAXED, and if even the unlimited search fails the two cells are joined
        // directly.
        for (double limit : new double[] {10.8, 21.6, Double.MAX_VALUE}) {
            List<Cell> path = search(start, end, group, limit);
            if (path != null) return path;
            RELAXED.incrementAndGet();
        }
        return List.of(start, end);
    }

    static final AtomicInteger RELAXED = new AtomicInteger();

    private static List<Cell> search(Cell start, Cell end, RealmPlan.Group group, double limit) {
        PriorityQueue<Open> open = new PriorityQueue<>(Comparator.comparingDouble(Open::score));
        Map<Cell, Double> cost = new HashMap<>();
        Map<Cell, Cell> from = new HashMap<>();
        cost.put(start, 0.0);
        open.add(new Open(start, 0.0));
        int[][] deltas = {{1,0},{-1,0},{0,1},{0,-1},{1,1},{1,-1},{-1,1},{-1,-1}};
        while (!open.isEmpty()) {
            Cell here = open.remove().cell;
            if (here.equals(end)) {
                ArrayList<Cell> path = new ArrayList<>();
                // The start has no from entry, which ends the walk back.
                for (Cell c = end; c != null; c = from.get(c)) path.add(c);
                Collections.reverse(path);
                return simplify(path);
            }
            for (int[] d : deltas) {
                Cell next = new Cell(here.x + d[0], here.z + d[1]);
                // A diagonal step is also refused when either orthogonal cell it cuts past is
                // blocked, so paths never squeeze between blocked corners. The start cell itself
                // is never tested.
                if (blocked(next, group) || d[0] != 0 && d[1] != 0
                        && (blocked(new Cell(here.x + d[0], here.z), group) || blocked(new Cell(here.x, here.z + d[1]), group)))
                    continue;
                double grade = Math.abs(VoyageLayout.terrain(next.x * GRID, next.z * GRID)
                        - VoyageLayout.terrain(here.x * GRID, here.z * GRID));
                if (grade > limit) continue;
                // A step costs 1 or about 1.414, plus 0.055 per unit of height change; for
                // example, a straight step climbing 10 costs 1.55.
                double next_cost = cost.get(here) + Math.hypot(d[0], d[1]) + grade * 0.055;
                // A cell may sit in the queue more than once, but only a strictly cheaper route
                // replaces its cost and from entry.
                if (next_cost >= cost.getOrDefault(next, Double.MAX_VALUE)) continue;
                from.put(next, here);
                cost.put(next, next_cost);
                // The priority adds the straight-line cell distance to the goal, which is never
                // more than the remaining cost because every step costs at least its length.
                open.add(new Open(next, next_cost + Math.hypot(next.x - end.x, next.z - end.z)));
            }
        }
        return null;
    }

    private static List<Cell> simplify(List<Cell> path) {
        ArrayList<Cell> out = new ArrayList<>();
        out.add(path.get(0));
        for (int i = 1; i < path.size() - 1; i++) {
            Cell a = path.get(i - 1), b = path.get(i), c = path.get(i + 1);
            // Straight runs are thinned, but every turn and every index divisible by 3 is kept, so
            // a straight seven-cell run keeps indices 0, 3 and 6. A one-cell path comes back with
            // its cell twice.
            if (b.x - a.x != c.x - b.x || b.z - a.z != c.z - b.z || i % 3 == 0) out.add(b);
        }
        out.add(path.get(path.size() - 1));
        return out;
    }

    private record Cell(int x, int z) {}
    private record Open(Cell cell, double score) {}
}
