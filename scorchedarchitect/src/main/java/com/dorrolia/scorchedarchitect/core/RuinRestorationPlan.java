package com.dorrolia.scorchedarchitect.core;

import java.util.Arrays;
import java.util.TreeSet;

/** Sorted, sparse ruin-relative block changes for one claimed or planned ruin. */
public final class RuinRestorationPlan {
    public static final int DURATION = 400;
    /**
     * Relative y is stored as y - POSITION_MIN_Y in the 12 bits above bit 20, so it must lie in
     * -256..3839.
     */
    public static final int POSITION_MIN_Y = -256;
    public static final int MOUNTAIN_RADIUS = 475;
    private final long[] positions;
    private final int[] ends;
    private final int size;
    private volatile int lastRun;

    private final long[] chunks;

    /**
     * Expects positions sorted ascending. A long one position higher is the next block along +X;
     * equal low 10 bits mean the same material and orientation.
     */
    private RuinRestorationPlan(long[] positions, int size, long[] chunks) {
        // Entries that continue along X with the same material and orientation are stored as
        // (start, end) ranges instead of one long per block, so memory scales with runs.
        var compressed = new long[Math.min(size, 1 << 18)];
        var end = new int[compressed.length];
        int runs = 0;
        for (int i = 0; i < size;) {
            int start = i++;
            long first = positions[start];
            while (i < size && positions[i] == first + ((long)(i - start) << 10)) i++;
            if (runs == compressed.length) {
                compressed = Arrays.copyOf(compressed, compressed.length * 2);
                end = Arrays.copyOf(end, end.length * 2);
            }
            compressed[runs] = first;
            // ends holds each run's exclusive end and rises strictly, so run r covers ends[r-1] up
            // to ends[r]-1, starting from 0 for the first run.
            end[runs++] = i;
        }
        this.positions = Arrays.copyOf(compressed, runs);
        this.ends = Arrays.copyOf(end, runs);
        this.size = size; this.chunks = chunks;
    }

    public int size() { return size; }
    public int runs() { return positions.length; }
    /**
     * lastRun is only a hint: it is read once, and any in-range value still yields the right run
     * through the binary search.
     */
    private int run(int index) {
        if (index < 0 || index >= size) throw new IndexOutOfBoundsException(index);
        int hint = lastRun;
        int start = hint == 0 ? 0 : ends[hint - 1];
        if (index >= start && index < ends[hint]) return hint;
        if (index == ends[hint] && hint + 1 < ends.length) {
            // Sequential access usually moves on to the next run; skip the binary search then.
            lastRun = hint + 1;
            return hint + 1;
        }
        // An exact match is the run ending right after index; otherwise the insertion point is the
        // first run whose end exceeds index.
        int at = java.util.Arrays.binarySearch(ends, index + 1);
        hint = at >= 0 ? at : -at - 1;
        lastRun = hint;
        return hint;
    }
    public int at(int index) {
        int run = run(index);
        int start = run == 0 ? 0 : ends[run - 1];
        // Each index inside a run steps X by one, so the position is the run's first one plus the
        // offset.
        return (int)(positions[run] >>> 10) + index - start;
    }
    private static final ArenaLayout.Material[] MATERIALS = ArenaLayout.Material.values();
    public ArenaLayout.Material material(int index) {
        long packed = positions[run(index)];
        return MATERIALS[(int) (packed >>> 2 & 0xFF)];
    }
    public int orientation(int index) {
        return (int) (positions[run(index)] & 3);
    }
    /**
     * Each entry is chunkX << 32 | chunkZ as unsigned 32 bits, in ascending order.
     */
    public long[] chunks() { return chunks.clone(); }
    /**
     * Position int: bits 0..9 hold x + 512 and bits 10..19 hold z + 512, so x and z lie in
     * -512..511.
     */
    public static int x(int at) { return (at & 0x03FF) - 512; }
    public static int z(int at) { return (at >>> 10 & 0x03FF) - 512; }
    public static int y(int at) { return (at >>> 20) + POSITION_MIN_Y; }

    public static RuinRestorationPlan prepare(VoyageLayout.Ruin ruin) { return prepare(ruin, true); }
    public static RuinRestorationPlan prepare(VoyageLayout.Ruin ruin, boolean restored) { return prepare(ruin, restored, true); }
    /**
     * Scans every column in the chapter's square radius around the ruin. It records each
     * ruin-relative height that may change, with its target material and orientation.
     */
    public static RuinRestorationPlan prepare(VoyageLayout.Ruin ruin, boolean restored, boolean terrainRepair) {
        return prepare(ruin, restored, terrainRepair, false);
    }

    /**
     * With {@code delta}, only cells whose target material or orientation differs from the other
     * state are planned, so a restoration over an already repaired terrain writes just the
     * changes.
     */
    public static RuinRestorationPlan prepare(VoyageLayout.Ruin ruin, boolean restored, boolean terrainRepair,
            boolean delta) {
        long[] packed = new long[1 << 18];
        int size = 0;
        var affectedChunks = new TreeSet<Long>();
        // The per-Y buffers are reused across every column in this radius scan.
        byte[] block = new byte[307];
        byte[] chapterBlock = new byte[block.length];
        // Colossus also paints its legacy templates so their blocks stay part of the plan.
        RuinBlockTemplate retiredRuined = ruin.chapter() == 3 ? RuinBlockTemplate.legacyColossus(false) : null;
        RuinBlockTemplate retiredRestored = ruin.chapter() == 3 ? RuinBlockTemplate.legacyColossus(true) : null;
        byte[] retired = new byte[block.length];
        byte[] retiredAfter = new byte[block.length];
        boolean mountain = ruin.chapter() == 4 && terrainRepair;
        int definitionScan = mountain ? MOUNTAIN_RADIUS
                : ruin.chapter() == 4 ? 320
                : ruin.chapter() >= 0 ? 224
                : ruin.radius();
        for (int dx = -definitionScan; dx <= definitionScan; dx++) for (int dz = -definitionScan; dz <= definitionScan; dz++) {
            var terrain = VoyageLayout.column(ruin.x() + dx, ruin.z() + dz);
            boolean owned = terrain.ruin() != null && terrain.ruin().id().equals(ruin.id());
            // The mountain also covers unclaimed columns where its influence is positive.
            double mountainInfluence = mountain ? CivilizationLandscape.influence(4, dx, dz) : 0.0;
            // Keeps owned columns, plus unclaimed mountain columns whose influence is not <= 0.
            if (!owned && !(mountain && !(mountainInfluence <= 0.0) && terrain.ruin() == null)) continue;
            // Unowned columns carry no monument data.
            if (!owned) { java.util.Arrays.fill(block, (byte) 0); java.util.Arrays.fill(chapterBlock, (byte) 0); }
            if (ruin.chapter() >= 0 && owned) {
                CivilizationMonuments.column(ruin.chapter(), terrain.u(), terrain.v(), false, block);
                CivilizationMonuments.column(ruin.chapter(), terrain.u(), terrain.v(), true, chapterBlock);
            }
            if (retiredRuined != null) {
                java.util.Arrays.fill(retired, (byte) 0); java.util.Arrays.fill(retiredAfter, (byte) 0);
                retiredRuined.paint(terrain.u(), terrain.v(), retired);
                retiredRestored.paint(terrain.u(), terrain.v(), retiredAfter);
            }
            boolean chapterColumn = false;
            // Whether either monument state authors any block in this column.
            for (int i = 0; i < block.length; i++) if ((block[i] & 0x3F) > 0 || (chapterBlock[i] & 0x3F) > 0) {
                chapterColumn = true; break;
            }
            // Unowned columns and monument columns that reclaim terrain have their terrain reworked.
            boolean reassigned = !owned || CivilizationMonuments.reclaimsTerrain(ruin.chapter(), terrain.u(), terrain.v());
            int scanStart = Math.max(-64, -ruin.depth());
            int migrationStart = terrain.river()
                    ? 1 - ruin.floor()
                    : Math.max(1 - ruin.floor(), terrain.ground() - ruin.floor()
                            - (int) Math.ceil(100.0 * mountainInfluence) - 12);
            if (mountain) {
                // Authored mountain columns reach deeper to cover old subsurface work.
                scanStart = Math.min(chapterColumn ? -164 : migrationStart, migrationStart);
            }
            int xzOrdinal = (dz + 512) << 10 | dx + 512;
            // Owned columns stop at the ruin height, capped at 242, the buffer top; unowned ones
            // stop at the terrain top.
            int scanEnd = owned ? Math.min(242, ruin.height()) : terrain.top() - ruin.floor();
            for (int y = scanStart; y <= scanEnd; y++) {
                if (ruin.chapter() >= 0) {
                    // Heights that shift outside 0..306 read as role 0 and are not used as
                    // indices.
                    int index = y + 64;
                    int oldRole = index >= 0 && index < block.length ? block[index] & 0x3F : 0;
                    int freshRole = index >= 0 && index < chapterBlock.length ? chapterBlock[index] & 0x3F : 0;
                    // Looks 100 slots higher; authored detail there pulls this mountain height
                    // into the plan.
                    int clearanceIndex = index + 100;
                    boolean hasDetail = owned && clearanceIndex >= 0 && clearanceIndex < block.length
                            && ((block[clearanceIndex] & 0x3F) > 0 || (chapterBlock[clearanceIndex] & 0x3F) > 0);
                    // Groups as (mountain && ((positive influence && y from migrationStart to
                    // ground + 23) || hasDetail)) || (reassigned && chapter != 4).
                    boolean migrationColumn = mountain && (mountainInfluence > 0.0 && y >= migrationStart
                            && y <= terrain.ground() - ruin.floor() + 23 || hasDetail)
                            || reassigned && ruin.chapter() != 4;
                    // Skip heights where neither state nor the legacy templates change anything.
                    if (!migrationColumn && oldRole == 0 && freshRole == 0
                            && (index < 0 || index >= retired.length
                                || ((retired[index] & 0x3F) == 0 && (retiredAfter[index] & 0x3F) == 0))) continue;
                    // Outside chapter 4, heights with role 2 in both states more than 5 below
                    // ground are left out.
                    if (ruin.chapter() != 4 && oldRole == 2 && freshRole == 2
                            && y < terrain.ground() - ruin.floor() - 5) continue;
                } else {
                    // Chapterless ruins only record heights where their architecture places a block.
                    if (VoyageArchitecture.at(terrain, ruin.floor() + y, false) == null
                            && VoyageArchitecture.at(terrain, ruin.floor() + y, true) == null) continue;
                }
                if (size == packed.length) packed = java.util.Arrays.copyOf(packed, packed.length * 2);
                int position = (y - POSITION_MIN_Y) << 20 | xzOrdinal;
                var material = VoyageLayout.at(terrain, ruin.floor() + y, restored);
                // Unclaimed columns always get orientation 0.
                int orientation = terrain.ruin() == null ? 0 : VoyageArchitecture.orientation(terrain, ruin.floor() + y, restored);
                if (delta && material == VoyageLayout.at(terrain, ruin.floor() + y, !restored) && orientation
                        == (terrain.ruin() == null ? 0 : VoyageArchitecture.orientation(terrain, ruin.floor() + y, !restored))) continue;
                // Position, material ordinal and orientation share one long.
                packed[size++] = ((long)position << 10) | ((long)material.ordinal() << 2) | (orientation & 3);
                // & binds tighter than |, so only chunk Z is masked, and a negative chunk Z cannot
                // sign-extend over chunk X.
                affectedChunks.add(((long)Math.floorDiv(ruin.x() + dx, 16) << 32)
                        | Math.floorDiv(ruin.z() + dz, 16) & 0xFFFFFFFFL);
            }
        }
        long[] result = Arrays.copyOf(packed, size);
        // Sorting orders entries by y, then z, then x, which puts X neighbours next to each other
        // for the run compression in the constructor.
        java.util.Arrays.sort(result);
        return new RuinRestorationPlan(result, size,
                affectedChunks.stream().mapToLong(Long::longValue).toArray());
    }
}
