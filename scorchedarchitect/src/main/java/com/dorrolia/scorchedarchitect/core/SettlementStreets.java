/*
 * Lays out streets that link a town's lots to the regional road network, returned as 3D segments.
 * build collects the lots the town owns and seeds a grid search from road points near the town, or
 * from the nearest lot's gate when none qualify. It then runs Dijkstra over 12-block cells with a
 * cost that favours gentle grades close to the terrain. For each lot it picks a reached cell near
 * the lot's gate with a clear straight approach to the door, then walks parent links back to a
 * seed and emits each grid edge once. blocked, clearApproach and point share the same
 * square-margin and rotation rules.
 */
package com.dorrolia.scorchedarchitect.core;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.PriorityQueue;

final class SettlementStreets {
    private static final int GRID = 12;
    /**
     * Endpoints a and b stored in x, z, y order, matching the field names.
     */
    record Segment(int ax, int az, int ay, int bx, int bz, int by) {}
    /**
     * Grid indices; the world position is the index times GRID.
     */
    private record Cell(int x, int z) {}
    /**
     * Queue entry; a cell may be queued several times, and stale entries are skipped when removed.
     */
    private record Step(Cell cell, double cost) {}

    private SettlementStreets() {
    }

    static List<Segment> build(VoyageCivilization.Town town) {
        ArrayList<VoyageLayout.Ruin> lots = new ArrayList<>();
        int midgroundReach = 590;
        // Scans the 288-block ruin grid cells covering a ±590 square; for town.x = 0, gx runs from
        // floorDiv(-590, 288) = -3 to 2. Only ruins within the 590 radius that are not kind 12 and
        // belong to this town's key are kept.
        for (int gx = Math.floorDiv(town.x() - midgroundReach, 288);
             gx <= Math.floorDiv(town.x() + midgroundReach, 288); gx++) {
            for (int gz = Math.floorDiv(town.z() - midgroundReach, 288);
                 gz <= Math.floorDiv(town.z() + midgroundReach, 288); gz++) {
                VoyageLayout.Ruin r = VoyageLayout.ruin(gx, gz);
                if (r == null || r.kind() == 12 || Math.hypot(r.x() - town.x(), r.z() - town.z()) > midgroundReach) continue;
                VoyageCivilization.Town owner = VoyageCivilization.town(r.x(), r.z());
                if (owner != null && owner.key() == town.key()) lots.add(r);
            }
        }
        if (lots.isEmpty()) return List.of();
        PriorityQueue<Step> queue = new PriorityQueue<>(Comparator.comparingDouble(Step::cost));
        HashMap<Cell, Double> cost = new HashMap<>();
        HashMap<Cell, Cell> parent = new HashMap<>();
        HashMap<Cell, Segment> entry = new HashMap<>();
        HashMap<Cell, Integer> elevation = new HashMap<>();
        HashMap<Cell, Integer> terrain = new HashMap<>();
        for (VoyageRoadNetwork.Segment segment : VoyageRoadNetwork.segments()) {
            double len = Math.hypot(segment.bx() - segment.ax(), segment.bz() - segment.az());
            // Samples every 12 blocks; max(1, len) keeps t at 0 for a zero-length segment instead
            // of dividing by zero.
            for (int i = 0; i <= len; i += GRID) {
                double t = i / Math.max(1.0, len);
                int x = (int) Math.round(segment.ax() + (segment.bx() - segment.ax()) * t);
                int z = (int) Math.round(segment.az() + (segment.bz() - segment.az()) * t);
                if (Math.hypot(x - town.x(), z - town.z()) > midgroundReach + GRID * 8 || blocked(x, z, lots)) continue;
                Cell rounded = cell(x, z);
                // Both the sample point and the cell centre it rounds to must be clear, since
                // streets run between centres.
                if (blocked(rounded.x * GRID, rounded.z * GRID, lots)) continue;
                int y = (int) Math.round(segment.ay() + (segment.by() - segment.ay()) * t) - 1;
                // Every seed starts at cost 0, which makes this a multi-source search. The entry
                // segment joins the road sample to the cell centre and is later emitted as the
                // trunk; a cell hit twice keeps the last entry.
                entry.put(rounded, new Segment(x, z, y, rounded.x * GRID, rounded.z * GRID, y));
                elevation.put(rounded, y); cost.put(rounded, 0.0); queue.add(new Step(rounded, 0.0));
            }
        }
        if (entry.isEmpty()) {
            // Fallback when no road sample qualifies: start at the nearest lot's gate, radius + 44
            // in front of it, with a zero-length entry that is never emitted.
            VoyageLayout.Ruin nearest = lots.stream()
                    .min(Comparator.comparingDouble(r -> Math.hypot(r.x() - town.x(), r.z() - town.z())))
                    .orElseThrow();
            int[] gate = point(nearest, 0, -nearest.radius() - 44);
            Cell start = cell(gate[0], gate[1]);
            int y = VoyageLayout.settlementTerrain(start.x * GRID, start.z * GRID);
            entry.put(start, new Segment(start.x * GRID, start.z * GRID, y, start.x * GRID, start.z * GRID, y));
            cost.put(start, 0.0); queue.add(new Step(start, 0.0));
        }
        int[][] dirs = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
        while (!queue.isEmpty()) {
            Step step = queue.remove();
            Cell current = step.cell;
            // Skips queue entries that a cheaper cost found later has superseded.
            if (step.cost > cost.get(current)) continue;
            for (int[] dir : dirs) {
                Cell next = new Cell(current.x + dir[0], current.z + dir[1]);
                int x = next.x * GRID, z = next.z * GRID;
                // The search area is a square of reach + 128 around the town, wider than the seed
                // radius.
                if (Math.abs(x - town.x()) > midgroundReach + 128 || Math.abs(z - town.z()) > midgroundReach + 128
                        || blocked(x, z, lots)) continue;
                // Seeds carry road height; the fallback start gets terrain height on its first
                // expansion.
                int fromY = elevation.computeIfAbsent(current, c -> VoyageLayout.settlementTerrain(c.x * GRID, c.z * GRID));
                int toTerrain = terrain.computeIfAbsent(next, c -> VoyageLayout.settlementTerrain(c.x * GRID, c.z * GRID));
                // Street height may change by at most 6 per cell. Example: going from 70 toward
                // terrain 80 gives 76, costing 1 + 6 × 0.18 + 4 × 0.38 = 3.6.
                int toY = Math.max(fromY - 6, Math.min(fromY + 6, toTerrain));
                double stepCost = step.cost + 1 + Math.abs(fromY - toY) * .18 + Math.abs(toTerrain - toY) * .38;
                if (stepCost >= cost.getOrDefault(next, Double.MAX_VALUE)) continue;
                // Elevation follows the best path found so far, so each cell's height stays within
                // 6 of its parent's.
                cost.put(next, stepCost); elevation.put(next, toY); parent.put(next, current);
                queue.add(new Step(next, stepCost));
            }
        }
        ArrayList<Segment> roads = new ArrayList<>();
        HashSet<String> used = new HashSet<>();
        for (VoyageLayout.Ruin lot : lots) {
            int[] gateOffset = point(lot, 0, -lot.radius() - 44);
            // Kinds 4 and 8 place the door 106 blocks in front instead of 66.
            int[] doorOffset = point(lot, 0, lot.kind() == 4 || lot.kind() == 8 ? -106 : -66);
            // Candidates lie within 13 cells (156 blocks) of the gate and must pass clearApproach.
            // The score adds 0.08 × path cost to the distance, and ties fall back to x and then z,
            // so the pick does not depend on HashMap order.
            Cell end = cost.keySet().stream()
                    .filter(c -> Math.hypot(c.x * GRID - gateOffset[0], c.z * GRID - gateOffset[1]) <= GRID * 13)
                    .filter(c -> clearApproach(c, doorOffset, lot, lots,
                            elevation.getOrDefault(c, VoyageLayout.settlementTerrain(c.x * GRID, c.z * GRID))))
                    .min(Comparator.comparingDouble((Cell c) -> Math.hypot(c.x * GRID - gateOffset[0], c.z * GRID - gateOffset[1])
                            + cost.get(c) * .08).thenComparingInt(Cell::x).thenComparingInt(Cell::z))
                    .orElse(null);
            if (end == null) continue;
            Cell cursor = end;
            // Walks parents back to a seed; the string keys in used record each edge once, so lots
            // sharing a route add only their new edges.
            while (true) {
                Cell prior = parent.get(cursor);
                if (prior == null) {
                    Segment trunk = entry.get(cursor);
                    // The trunk is added only when it has non-zero length, and only once per root
                    // cell; the door segment then ends at floor - 1.
                    if ((trunk != null && trunk.ax != trunk.bx || trunk != null && trunk.az != trunk.bz) && used.add("root:" + cursor)) {
                        roads.add(trunk);
                    }
                    roads.add(new Segment(end.x * GRID, end.z * GRID,
                            elevation.getOrDefault(end, VoyageLayout.settlementTerrain(end.x * GRID, end.z * GRID)),
                            doorOffset[0], doorOffset[1], lot.floor() - 1));
                    break;
                }
                String id = prior.x + ":" + prior.z + ":" + cursor.x + ":" + cursor.z;
                if (used.add(id)) {
                    roads.add(new Segment(prior.x * GRID, prior.z * GRID, elevation.get(prior),
                            cursor.x * GRID, cursor.z * GRID, elevation.get(cursor)));
                }
                cursor = prior;
            }
        }
        return List.copyOf(roads);
    }

    /**
     * Rejects a cell if the height gap to floor - 1 exceeds max(1, 0.45 × length), which is 18 for
     * a 40-block run. It also rejects one where any point sampled every 3 blocks falls within
     * another lot's +8 square or a chapter ruin's +18 square.
     */
    private static boolean clearApproach(Cell cell, int[] door, VoyageLayout.Ruin lot, List<VoyageLayout.Ruin> lots, int y) {
        double dx = door[0] - cell.x * GRID, dz = door[1] - cell.z * GRID;
        double len = Math.hypot(dx, dz);
        if (Math.abs(lot.floor() - 1 - y) > Math.max(1, len * .45)) return false;
        for (int i = 0; i <= len; i += 3) {
            double t = i / Math.max(1.0, len);
            double x = cell.x * GRID + dx * t, z = cell.z * GRID + dz * t;
            for (VoyageLayout.Ruin other : lots) {
                if (other != lot && Math.abs(x - other.x()) < other.radius() + 8 && Math.abs(z - other.z()) < other.radius() + 8) {
                    return false;
                }
            }
            for (int chapter = 0; chapter < 5; chapter++) {
                VoyageLayout.Ruin ruin = VoyageLayout.chapter(chapter);
                if (Math.abs(x - ruin.x()) < ruin.radius() + 18 && Math.abs(z - ruin.z()) < ruin.radius() + 18) return false;
            }
        }
        return true;
    }

    private static Cell cell(int x, int z) {
        // Math.round rounds halves up: x = 18 gives 1.5 → 2, and x = -18 gives -1.5 → -1.
        return new Cell(Math.round(x / (float) GRID), Math.round(z / (float) GRID));
    }

    /**
     * Square tests on both axes rather than radial ones; every lot in the list counts, including
     * the one being routed to.
     */
    private static boolean blocked(int x, int z, List<VoyageLayout.Ruin> lots) {
        for (int chapter = 0; chapter < 5; chapter++) {
            VoyageLayout.Ruin r = VoyageLayout.chapter(chapter);
            if (Math.abs(x - r.x()) < r.radius() + 18 && Math.abs(z - r.z()) < r.radius() + 18) return true;
        }
        for (VoyageLayout.Ruin lot : lots) {
            if (Math.abs(x - lot.x()) < lot.radius() + 8 && Math.abs(z - lot.z()) < lot.radius() + 8) return true;
        }
        return false;
    }

    /**
     * Rotates a local offset by the ruin's quarter turns and adds the ruin centre; turn 1 maps (0,
     * -50) to (-50, 0). Turn values other than 1 to 3 leave the offset unrotated.
     */
    private static int[] point(VoyageLayout.Ruin ruin, int u, int v) {
        int rotU = u, rotV = v;
        switch (ruin.turn()) {
            case 1 -> { rotU = v; rotV = -u; }
            case 2 -> { rotU = -u; rotV = -v; }
            case 3 -> { rotU = -v; rotV = u; }
            default -> {}
        }
        return new int[]{ruin.x() + rotU, ruin.z() + rotV};
    }
}
