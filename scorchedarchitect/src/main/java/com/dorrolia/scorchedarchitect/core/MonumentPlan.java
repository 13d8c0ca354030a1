/*
 * Builds a voxel plan of a monument from boxes, voxel functions and sloped walkways, and answers
 * per-column queries against it. Builder methods append pieces in call order; build() indexes
 * walks by 16x16 cell, and the constructor buckets each piece under every cell its x/z bounds
 * touch. column() fills one byte per Y cell, painting the optional template and then the bucket's
 * pieces in order so later pieces win, then settles floor props onto support. supportTerrainCuts()
 * is a later pass over a painted column that adds cut supports where a walk deck runs into higher
 * terrain. Each cell byte keeps its role in the low six bits and a quarter-turn in the top two.
 */
package com.dorrolia.scorchedarchitect.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.IntBinaryOperator;

/**
 * Voxel description of a monument as overlapping pieces, bucketed per 16x16 cell.
 * Within a column, later pieces overwrite earlier ones.
 */
public final class MonumentPlan {
    /**
     * Role codes live in a cell's low six bits, and 63 is the largest value they hold, since
     * readers mask with 0x3f. MIN and MAX bound the Y range, giving 307 cells per column indexed
     * by y - MIN. NONE means nothing was painted, so lower pieces show through; AIR actively
     * clears a cell.
     */
    public static final int MIN = -64, MAX = 242, NONE = 0, AIR = 1, BASE = 2, WALL = 3, EDGE = 4,
            PIER = 5, ROOF = 6, IRON = 7, GLASS = 8, LIGHT = 9, FLOOR = 10, CARVING = 11,
            BOOKS = 12, WOOD = 13, SOOT = 14, LAVA = 15, RUBBLE = 16, SLAB = 17,
            MAGMA = 18, FLUTE = 19, CAPITAL = 20, CORNICE = 21, KEYSTONE = 22,
            SURVEY = 23, HAND_MARK = 24, BEARING = 25, METAL_BEAM = 26, VENT = 27, ARMILLARY = 28,
            LENS = 29, PIPE = 30, LAMP = 31, SHELF = 32, DESK = 33, CHAIR = 34,
            RECORDER = 35, BENCH = 36, CABINET = 37, CHART = 38, SCORE = 39,
            PLATING = 40, FUSED = 41, ROAD_BASE = 42, LISTENING_DESK = 43,
            CYLINDER = 44, SCOPE = 45, CLOCKWORK = 46, PENNANT = 47, BALUSTRADE = 48, CHAIR_CREST = 49, ORGAN_CONSOLE = 50, BRONZE = 51,
            STUDY_DESK_PIER = 52, STUDY_DESK_SPAN = 53, STUDY_DESK_RETURN = 54, STUDY_RESEARCH_FOLIO = 55, STUDY_MUSIC_CYLINDER = 56, STUDY_BRASS_TELESCOPE = 57, STUDY_TABLE_ARMILLARY = 58, STUDY_BOUND_ARCHIVES = 59, STUDY_SCROLL_PIGEONHOLES = 60, STUDY_KEEPSAKES = 61, STUDY_RECORD_CASE = 62, STUDY_FIELD_SATCHEL = 63;

    /**
     * Per-cell function for shape pieces: it returns a role for the cell, or NONE to leave the
     * cell as earlier pieces painted it.
     */
    @FunctionalInterface
    public interface Voxel { int at(int x, int y, int z); }
    /**
     * One painted piece with an inclusive bounding box: a solid box when solid >= 0, a Voxel shape
     * when solid is -1, or a walk delegate when walk is set.
     */
    private record Piece(int x0, int y0, int z0, int x1, int y1, int z1, int solid, Voxel shape, Walk walk) {
        /**
         * Paints into one column only if x and z fall inside the box. Walk pieces skip the Y
         * bounds and hand off to Walk.paint; other Y bounds are clamped to MIN..MAX.
         */
        void paint(int x, int z, byte[] out) {
            if (x < x0 || x > x1 || z < z0 || z > z1) return;
            if (walk != null) { walk.paint(x, z, out); return; }
            int a = Math.max(MIN, y0), b = Math.min(MAX, y1);
            if (a > b) return;
            // The solid value is stored as a byte as given, so turn bits set by decor are kept.
            if (solid >= 0) { Arrays.fill(out, a - MIN, b - MIN + 1, (byte) solid); return; }
            // NONE results leave the existing cell untouched, so a shape can lay a partial pattern
            // over earlier pieces.
            for (int y = a; y <= b; y++) { int v = shape.at(x, y, z); if (v != NONE) out[y - MIN] = (byte) v; }
        }
    }

    /**
     * A graded walkway segment. Each column gets its deck, headroom and supports from
     * the nearest walk at a similar height.
     */
    private static final class Walk {
        /**
         * ax..bz are the endpoints, half is the half-width, index is the walk's position in the
         * builder's walk list and breaks ownership ties, and floorRole is the block used for
         * full-height decks.
         */
        final int ax, ay, az, bx, by, bz, half, index, floorRole;
        final boolean supports;
        /**
         * The horizontal axis and its length; the walk's Y enters only through surface().
         */
        final double dx, dz, length;
        /**
         * Shared cell-to-walks index set by Builder.build(); paint() dereferences it, so a walk
         * can only paint after build().
         */
        Map<Long, List<Walk>> neighbors;
        Walk(int ax, int ay, int az, int bx, int by, int bz, int half, int index, boolean supports, int floorRole) {
            this.ax = ax; this.ay = ay; this.az = az; this.bx = bx; this.by = by; this.bz = bz;
            this.half = half; this.index = index; this.supports = supports; this.floorRole = floorRole;
            dx = bx - ax; dz = bz - az; length = Math.hypot(dx, dz);
        }
        /**
         * Projects the column onto the horizontal axis, giving 0 at the start and 1 at the end,
         * clamped so columns past an end measure to that endpoint. Example: axis (0,0) to (10,0)
         * and column (4,3) give 40 / 100 = 0.4.
         */
        double fraction(int x, int z) {
            return Math.max(0, Math.min(1, ((x - ax) * dx + (z - az) * dz) / (length * length)));
        }
        /**
         * Horizontal distance from the column to the axis point at that fraction; the example
         * above gives 3.
         */
        double distance(int x, int z, double fraction) {
            return Math.hypot(x - ax - fraction * dx, z - az - fraction * dz);
        }
        /**
         * Deck top, one above the interpolated Y and rounded to the nearest half block. Example:
         * ay 10, by 12, fraction 0.3 gives 11.6, doubled 23.2, rounded 23, so 11.5, a slab deck.
         */
        double surface(double fraction) { return Math.rint((ay + 1 + (by - ay) * fraction) * 2) / 2; }
        /**
         * Paints this walk's deck, headroom, piers and optional road base into one column, unless
         * a nearer walk at a similar height owns it.
         */
        void paint(int x, int z, byte[] out) {
            double fraction = fraction(x, z);
            double distance = distance(x, z, fraction);
            // Columns more than half + 0.35 from the axis lie outside the deck; every deck-width
            // test in this class uses the same margin.
            if (distance > half + .35) return;
            double deck = surface(fraction);
            // top is the Y cell holding the deck surface: a deck of 11.5 gives 11 (a slab), and a
            // deck of 12.0 also gives 11 (a full block).
            int top = (int) Math.ceil(deck) - 1;
            // Walks indexed in this column's 16x16 cell; the list includes this walk.
            List<Walk> competing = neighbors.getOrDefault(key(Math.floorDiv(x, 16), Math.floorDiv(z, 16)), List.of());

            /*
             * Among overlapping walks within six blocks of height, the nearest one owns the column;
             * ties go to the walk added first.
             */
            for (Walk other : competing) {
                if (other == this) continue;
                double otherFraction = other.fraction(x, z);
                double otherDistance = other.distance(x, z, otherFraction);
                // Competitors that don't cover the column, or whose deck differs by more than six,
                // are ignored, so a walk passing well above or below doesn't suppress this one.
                if (otherDistance > other.half + .35 || Math.abs(other.surface(otherFraction) - deck) > 6) continue;
                // The 0.001 tolerance treats near-equal distances as a tie, which the lower index
                // wins; returning paints nothing and leaves the column to the winner.
                if (otherDistance < distance - .001 || (Math.abs(otherDistance - distance) < .001 && other.index < index))
                    return;
            }

            // Distance along the walk in whole blocks, used to space the piers.
            int section = (int) Math.round(fraction * length);
            // Works upward from MIN to six cells above the deck, clamped to MAX.
            for (int y = MIN; y <= Math.min(MAX, top + 6); y++) {
                // Above the deck is AIR headroom. At the deck the cell is SLAB for a half-block
                // surface, else floorRole. One below it is BASE under supported walks, else
                // floorRole. Deeper cells are BASE only in the first three blocks of each 16-block
                // stretch and more than 1.5 from the axis, forming paired piers. Example: half 3
                // and section 33 give 33 mod 16 = 1, so columns beyond 1.5 become pier.
                int role = y > top ? AIR : y == top ? ((deck - Math.floor(deck)) > .1 ? SLAB : floorRole)
                        : y == top - 1 ? (supports ? BASE : floorRole)
                        : supports && Math.floorMod(section, 16) < 3 && distance > half - 1.5 ? BASE : NONE;
                // Supported walks with both ends at Y 8 or lower fill cells below the deck that
                // are still empty with ROAD_BASE; cells painted by earlier pieces are kept.
                if (supports && role == NONE && y < top - 1 && ay <= 8 && by <= 8 && out[y - MIN] == NONE)
                    role = ROAD_BASE;
                // NONE means this walk leaves the cell as painted before.
                if (role == NONE) continue;
                // The deck cell and the cell below it are always written; only deeper support
                // cells give way to passages.
                if (y < top - 1) {
                    // Leave the headroom of a much lower walk passing underneath open.
                    boolean passage = false;
                    for (Walk other : competing) {
                        if (other == this) continue;
                        double otherFraction = other.fraction(x, z);
                        double otherDeck = other.surface(otherFraction);
                        // A lower walk is one whose deck lies more than six below this one; its
                        // cells from one below its deck to five above stay as painted.
                        if (otherDeck < deck - 6 && y >= otherDeck - 1 && y <= otherDeck + 5
                                && other.distance(x, z, otherFraction) <= other.half + .35) {
                            passage = true;
                            break;
                        }
                    }
                    if (passage) continue;
                }
                // Overwrites whatever earlier pieces painted, including AIR over solid blocks for
                // headroom.
                out[y - MIN] = (byte) role;
            }
        }
    }

    /**
     * Pieces per 16x16 cell key, each list in builder order; a piece appears in every cell its x/z
     * bounds touch.
     */
    private final Map<Long, List<Piece>> buckets;
    /**
     * Optional base layer painted under all pieces; when it is set, prop settling is skipped.
     */
    private final RuinBlockTemplate template;

    /**
     * Buckets pieces using floorDiv so negative coordinates land in the right cell (x -1 falls in
     * cell -1, not 0), then makes the lists and the map immutable.
     */
    private MonumentPlan(List<Piece> pieces, RuinBlockTemplate template) {
        this.template = template;
        Map<Long, List<Piece>> found = new HashMap<>();
        for (Piece p : pieces) for (int x = Math.floorDiv(p.x0, 16); x <= Math.floorDiv(p.x1, 16); x++)
            for (int z = Math.floorDiv(p.z0, 16); z <= Math.floorDiv(p.z1, 16); z++)
                found.computeIfAbsent(key(x, z), k -> new ArrayList<>()).add(p);
        found.replaceAll((k, v) -> List.copyOf(v)); buckets = Map.copyOf(found);
    }
    /**
     * Packs cell x into the upper 32 bits and z into the lower 32; masking z keeps its sign bits
     * out of x, so each pair gets a distinct key.
     */
    private static long key(int x, int z) { return ((long) x << 32) ^ (z & 0xffff_ffffL); }

    /**
     * Fills out, indexed by y - MIN and at least MAX - MIN + 1 long, with the roles of column (x,
     * z). Clearing it to NONE first lets the same array be reused across calls.
     */
    public void column(int x, int z, byte[] out) {
        Arrays.fill(out, (byte) NONE);
        if (template != null) template.paint(x, z, out);
        // Pieces run in bucket order, so a later piece overwrites earlier ones wherever it paints
        // anything but NONE.
        for (Piece p : buckets.getOrDefault(key(Math.floorDiv(x, 16), Math.floorDiv(z, 16)), List.of()))
            p.paint(x, z, out);
        // With a template, props stay where they were painted.
        if (template != null) return;

        /*
         * A floor prop standing on a slab turns the slab into wood. A prop floating over up to
         * eight cells of air drops onto the solid support below it.
         */
        for (int i = 1; i < out.length; i++) {
            // Masks off the turn bits so that rotated props are still recognised.
            int prop = Byte.toUnsignedInt(out[i]) & 0x3f;
            if (!floorProp(prop)) continue;
            int supportValue = Byte.toUnsignedInt(out[i - 1]) & 0x3f;
            // A prop standing directly on a slab keeps its place, and the slab becomes a full wood
            // block.
            if (supportValue == SLAB) { out[i - 1] = WOOD; continue; }
            if (supportValue != AIR && supportValue != NONE) continue;

            // Scans down through AIR and NONE. Example: a prop at i 20 with cells 19..15 empty and
            // 14 FLOOR stops at 14 and moves the prop to 15. If cells i-1 to i-8 are all empty,
            // the scan ends at i-9 and the prop stays, so at most seven empty cells are crossed.
            int support = i - 1;
            while (support > 0 && i - support <= 8
                    && ((out[support] & 0x3f) == AIR || (out[support] & 0x3f) == NONE)) support--;
            if (i - support > 8 || !solidSupport(out[support] & 0x3f)) continue;
            // Moves the whole byte, turn bits included, and leaves AIR behind; since i only rises,
            // a moved prop is not visited again.
            out[support + 1] = out[i]; out[i] = (byte) AIR;
            if ((out[support] & 0x3f) == SLAB) out[support] = (byte) WOOD;
        }
    }

    /** Roles that stand on a floor and are dropped onto support by {@link #column}. */
    public static boolean floorProp(int role) {
        // Expects a masked role; a value still carrying turn bits never matches.
        return role == LAMP || role == DESK || role == CHAIR || role == RECORDER
                || role == BENCH || role == CABINET || role == SCORE || role == LISTENING_DESK
                || role == CYLINDER || role == SCOPE || role == CLOCKWORK || role == ARMILLARY || role == LENS;
    }

    /**
     * Cuts terrain around walk decks that run into higher ground and places the cut's
     * supports, leaving covered rooms and the headroom of other walks intact.
     */
    public void supportTerrainCuts(int x, int z, byte[] out, IntBinaryOperator terrain) {
        List<Piece> columnPieces = buckets.getOrDefault(key(Math.floorDiv(x, 16), Math.floorDiv(z, 16)), List.of());
        for (Piece piece : columnPieces) {
            Walk walk = piece.walk;
            if (walk == null) continue;
            double fraction = walk.fraction(x, z);
            double distance = walk.distance(x, z, fraction);
            // Reaches three blocks past the deck edge, within the walk piece's bucketed bounds,
            // which extend half + 3 beyond the endpoints.
            if (distance > walk.half + 3) continue;
            int deck = (int) Math.ceil(walk.surface(fraction)) - 1;
            // deck is the deck's top cell; decks outside MIN..MAX-1 are skipped.
            if (deck < MIN || deck >= MAX) continue;
            /*
             * Outside this walk's width, a column crossed by another walk at a similar height
             * belongs to that walk.
             */
            if (distance > walk.half + .35) {
                boolean crossingOwner = false;
                for (Piece candidate : columnPieces) {
                    Walk other = candidate.walk;
                    if (other == null || other == walk) continue;
                    double otherFraction = other.fraction(x, z);
                    if (other.distance(x, z, otherFraction) <= other.half + .35
                            && Math.abs(other.surface(otherFraction) - walk.surface(fraction)) < 6) {
                        crossingOwner = true;
                        break;
                    }
                }
                if (crossingOwner) continue;
            }
            // Nearest point on the walk axis; terrain is sampled there, and the cornice facing
            // points toward it.
            double deckX = walk.ax + walk.dx * fraction;
            double deckZ = walk.az + walk.dz * fraction;
            double normalX = -walk.dz / walk.length;
            double normalZ = walk.dx / walk.length;

            int deckSurface = terrain.applyAsInt((int) Math.round(deckX), (int) Math.round(deckZ));
            // Proceeds only where terrain at the deck centre or at this column reaches deck + 2.
            // Example: with deck 40, surfaces of 41 and 39 skip, while 42 at either point
            // proceeds.
            if (deckSurface < deck + 2 && terrain.applyAsInt(x, z) < deck + 2) continue;
            boolean horizontallyEnclosed = false;
            int clearColumn = 0;
            // Only columns on the deck are checked, from seven above it (just past its headroom)
            // up to 64 above. An empty or ROAD_BASE cell ends the scan as open. A ROOF, FLOOR,
            // SLAB, GLASS or METAL_BEAM cell, or a fifth AIR cell counted anywhere in the scan,
            // marks the column enclosed. Other roles are passed over without counting.
            if (distance <= walk.half + .35) {
                for (int y = deck + 7; y <= Math.min(MAX, deck + 64); y++) {
                    int value = out[y - MIN] & 0x3f;
                    if (value == NONE || value == ROAD_BASE) break;
                    if (value == AIR && ++clearColumn >= 5) { horizontallyEnclosed = true; break; }
                    if (value == ROOF || value == FLOOR || value == SLAB || value == GLASS || value == METAL_BEAM) {
                        horizontallyEnclosed = true;
                        break;
                    }
                }
            }
            if (horizontallyEnclosed) continue;
            int surface = terrain.applyAsInt(x, z);
            // Signed position along the walk direction, measured from the world origin rather than
            // from the walk's start.
            double span = (x * walk.dx + z * walk.dz) / walk.length;
            // Runs from the lower of four below the deck and one below the surface, up to two
            // above the crown that RoadCutSupport reports.
            for (int y = Math.max(MIN, Math.min(deck - 4, surface - 1));
                    y <= Math.min(MAX, RoadCutSupport.crown(deck, walk.half, 0.0) + 2); y++) {
                // The larger of deck + 2 and the deck-centre terrain is passed as the ground
                // height to cut against.
                int role = RoadCutSupport.role(distance, span, deck, walk.half, surface, Math.max(deck + 2, deckSurface), y);
                int existing = out[y - MIN] & 0x3f;
                // Keep the headroom above any walk deck in this column open.
                if (role > AIR && existing == AIR && passableReliefCell(columnPieces, x, z, y)) continue;
                // Only NONE, AIR and ROAD_BASE cells are overwritten, so structure and other decks
                // survive; a CORNICE gets its facing toward the deck centre in the turn bits.
                if (role != NONE && (existing == NONE || existing == AIR || existing == ROAD_BASE))
                    out[y - MIN] = (byte) (role | (role == CORNICE ? (RoadCutSupport.facing(deckX - x, deckZ - z) << 6) : 0));
            }
        }
    }

    /**
     * True when y lies in the four cells above a walk's deck at a column on that walk, a narrower
     * band than the six AIR cells Walk.paint opens.
     */
    private static boolean passableReliefCell(List<Piece> pieces, int x, int z, int y) {
        for (Piece piece : pieces) {
            Walk walk = piece.walk;
            if (walk == null) continue;
            double fraction = walk.fraction(x, z);
            int deck = (int) Math.ceil(walk.surface(fraction)) - 1;
            if (walk.distance(x, z, fraction) <= walk.half + .35 && y > deck && y <= deck + 4) return true;
        }
        return false;
    }

    /**
     * Roles a dropped prop may land on; SLAB is included, and the caller turns it to WOOD.
     */
    private static boolean solidSupport(int value) {
        return value == BASE || value == WALL || value == EDGE || value == PIER
                || value == FLOOR || value == WOOD || value == SLAB || value == IRON
                || value == PLATING || value == LISTENING_DESK || value == CABINET
                || value == ROOF || value == CARVING;
    }

    /** Returns packed [low, high] Y cells or -1 when both columns are empty. */
    public static int span(byte[][] columns) {
        // Reads columns[0] and columns[1], each at least MAX - MIN + 1 long, and trims empty cells
        // from both ends of their union. Example: painted cells from index 70 to 120 give (70 <<
        // 16) | 120.
        int low = 0, high = MAX - MIN;
        while (low <= high && columns[0][low] == NONE && columns[1][low] == NONE) low++;
        while (high >= low && columns[0][high] == NONE && columns[1][high] == NONE) high--;
        return low > high ? -1 : (low << 16) | high;
    }

    /** Collects pieces and walks into a {@link MonumentPlan}. */
    public static final class Builder {
        /**
         * Pieces in call order; walk pieces are added here too.
         */
        private final List<Piece> pieces = new ArrayList<>();
        /**
         * Walks in call order; each walk's position here is its index for ownership ties.
         */
        private final List<Walk> walks = new ArrayList<>();
        private RuinBlockTemplate template;
        /**
         * Sets the template painted under every column, which also turns off prop settling.
         */
        public Builder template(RuinBlockTemplate value) { template = value; return this; }
        /**
         * Moves walk pieces after all other pieces, keeping their relative order, so walk decks
         * and headroom overwrite the structure added so far. Pieces added afterwards still paint
         * after the walks.
         */
        public Builder sealWalks() {
            List<Piece> terrain = pieces.stream().filter(p -> p.walk != null).toList();
            pieces.removeIf(p -> p.walk != null); pieces.addAll(terrain); return this;
        }
        /**
         * Indexes each walk in every 16x16 cell that its endpoint box touches, widened by half +
         * 1, and gives all walks the same map; the plan buckets the pieces present at this call.
         */
        public MonumentPlan build() {
            Map<Long, List<Walk>> index = new HashMap<>();
            for (Walk w : walks) for (int x = Math.floorDiv(Math.min(w.ax, w.bx) - w.half - 1, 16);
                    x <= Math.floorDiv(Math.max(w.ax, w.bx) + w.half + 1, 16); x++)
                for (int z = Math.floorDiv(Math.min(w.az, w.bz) - w.half - 1, 16);
                        z <= Math.floorDiv(Math.max(w.az, w.bz) + w.half + 1, 16); z++)
                    index.computeIfAbsent(key(x, z), k -> new ArrayList<>()).add(w);
            for (Walk w : walks) w.neighbors = index;
            return new MonumentPlan(pieces, template);
        }
        /**
         * Inverted bounds add nothing; role may carry turn bits, as decor's does.
         */
        public Builder box(int x0, int y0, int z0, int x1, int y1, int z1, int role) {
            if (x1 < x0 || y1 < y0 || z1 < z0) return this;
            pieces.add(new Piece(x0, y0, z0, x1, y1, z1, role, null, null)); return this;
        }
        /**
         * fn is called for each Y cell in the clamped box of each painted column; a NONE result
         * leaves the cell as it was.
         */
        public Builder shape(int x0, int y0, int z0, int x1, int y1, int z1, Voxel fn) {
            pieces.add(new Piece(x0, y0, z0, x1, y1, z1, -1, fn, null)); return this;
        }
        public Builder clear(int x0, int y0, int z0, int x1, int y1, int z1) {
            return box(x0, y0, z0, x1, y1, z1, AIR);
        }
        /**
         * A single-cell box with the quarter-turn in bits 6-7; floorMod maps a turn of -1 to 3.
         */
        public Builder decor(int x, int y, int z, int role, int turn) {
            return box(x, y, z, x, y, z, role | (Math.floorMod(turn, 4) << 6));
        }
        /**
         * A column with a footing from MIN up to y - 1 that is half + 2 wide, a plinth at y..y+2,
         * a shaft to y+height-3 and a cap to y+height. Carving bands go every 20 blocks from 12
         * while below height - 5, so height 30 gives one band at y+12..y+13. Capitals sit at
         * height - 3.
         */
        public Builder post(int x, int y, int z, int half, int height) {
            box(x - half - 2, MIN, z - half - 2, x + half + 2, y - 1, z + half + 2, BASE);
            box(x - half - 1, y, z - half - 1, x + half + 1, y + 2, z + half + 1, EDGE);
            box(x - half, y + 3, z - half, x + half, y + height - 3, z + half, PIER);
            box(x - half - 1, y + height - 2, z - half - 1, x + half + 1, y + height, z + half + 1, EDGE);
            for (int h = 12; h < height - 5; h += 20)
                box(x - half - 1, y + h, z - half - 1, x + half + 1, y + h + 1, z + half + 1, CARVING);
            // Flutes stand one block outside the shaft on all four faces, in line with the plinth.
            for (int h = 4; h < height - 3; h++) for (int side : new int[]{-1, 1}) {
                decor(x + side * (half + 1), y + h, z, FLUTE, 0);
                decor(x, y + h, z + side * (half + 1), FLUTE, 0);
            }
            for (int side : new int[]{-1, 1}) {
                decor(x + side * (half + 1), y + height - 3, z, CAPITAL, 0);
                decor(x, y + height - 3, z + side * (half + 1), CAPITAL, 0);
            }
            return this;
        }
        /**
         * An arch spanning across X, or across Z when acrossX is false, extending depth blocks to
         * either side. Its opening is half wide up to spring, then narrows on a 1.55 power curve
         * to zero at spring + half. A ring thick blocks wide surrounds it, edged on its outer
         * layer and both faces, and a CARVING keystone crowns it.
         */
        public Builder arch(int x, int y, int z, int half, int spring, int thick, int depth,
                            boolean acrossX) {
            int rx = acrossX ? half + thick : depth, rz = acrossX ? depth : half + thick;
            shape(x - rx, y, z - rz, x + rx, y + spring + half + thick, z + rz, (xx, yy, zz) -> {
                int a = Math.abs(acrossX ? xx - x : zz - z), d = Math.abs(acrossX ? zz - z : xx - x);
                // Example: half 4, spring 7, h 9 give (2/4)^1.55 of about 0.34, so inner is about
                // 2.63; with thick 2, a of 3 is WALL and 4 is EDGE.
                int h = yy - y; double inner = h <= spring ? half
                        : Math.max(0, half - Math.pow((double) (h - spring) / half, 1.55) * half);
                // Above the opening's crown, only a keystone reaching thick blocks either side of
                // centre remains.
                if (h > spring + half) return h <= spring + half + thick && a <= thick ? CARVING : NONE;
                if (a < inner || a > inner + thick) return NONE;
                return d == depth || a >= inner + thick - 1 ? EDGE : WALL;
            }); return this;
        }
        /** Rasterises a round bar of the given radius around a three-dimensional line segment. */
        public Builder beam(double ax, double ay, double az, double bx, double by, double bz,
                            double radius, int role) {
            // length is the squared length; the 0.001 floor turns a zero-length beam into a sphere
            // instead of dividing by zero.
            double dx = bx - ax, dy = by - ay, dz = bz - az, length = dx * dx + dy * dy + dz * dz;
            return shape((int) Math.floor(Math.min(ax, bx) - radius), (int) Math.floor(Math.min(ay, by) - radius),
                    (int) Math.floor(Math.min(az, bz) - radius), (int) Math.ceil(Math.max(ax, bx) + radius),
                    (int) Math.ceil(Math.max(ay, by) + radius), (int) Math.ceil(Math.max(az, bz) + radius),
                    (x, y, z) -> {
                        // t is clamped to the segment, so both ends round off like a capsule.
                        double t = Math.max(0, Math.min(1, ((x - ax) * dx + (y - ay) * dy + (z - az) * dz)
                                / Math.max(.001, length)));
                        double rx = x - ax - t * dx, ry = y - ay - t * dy, rz = z - az - t * dz;
                        return rx * rx + ry * ry + rz * rz <= radius * radius ? role : NONE;
                    });
        }
                public Builder ellipsoid(double cx, double cy, double cz, double rx, double ry, double rz, int role) {
            // Bounds are truncated toward zero; a cell is filled when its normalised squared
            // distance is at most 1.
            return shape((int) (cx - rx), (int) (cy - ry), (int) (cz - rz),
                        (int) (cx + rx), (int) (cy + ry), (int) (cz + rz),
                    (x, y, z) -> Math.pow((x - cx) / rx, 2) + Math.pow((y - cy) / ry, 2)
                            + Math.pow((z - cz) / rz, 2) <= 1 ? role : NONE);
        }

        /** A ring segment from the start to the end angle, turned by yaw and tilted. */
        public Builder ring(double cx, double cy, double cz, double major, double minor, double thickness,
                            double yaw, double tilt, double start, double end, int role) {
            // reach bounds a cube around the centre that holds the ring for any yaw and tilt.
            double cosYaw = Math.cos(yaw), sinYaw = Math.sin(yaw), cosTilt = Math.cos(tilt), sinTilt = Math.sin(tilt);
            double reach = major + minor + thickness;
            return shape((int) (cx - reach), (int) (cy - reach), (int) (cz - reach),
                    (int) (cx + reach), (int) (cy + reach), (int) (cz + reach), (x, y, z) -> {
                        // u and widthwise rotate x/z by yaw; v and depth then tilt that plane
                        // about the u axis, so the ring lies in the u-v plane and depth measures
                        // across it.
                        double u = (x - cx) * cosYaw + (z - cz) * sinYaw;
                        double widthwise = -(x - cx) * sinYaw + (z - cz) * cosYaw;
                        double v = (y - cy) * cosTilt - widthwise * sinTilt;
                        double depth = (y - cy) * sinTilt + widthwise * cosTilt;
                        // The angle is normalised to [0, 2π), so start and end are radians in that
                        // range, and a cell matches only when start <= angle <= end.
                        double angle = Math.atan2(v, u); if (angle < 0) angle += Math.PI * 2;
                        return Math.abs(depth) <= thickness && Math.abs(Math.hypot(u, v) - major) <= minor
                                && angle >= start && angle <= end ? role : NONE;
                    });
        }

                /**
                 * A walled hall centred on (x, z) with its floor top at y, half extents hx and hz,
                 * and walls height tall. The order matters because later pieces overwrite earlier
                 * ones: shell, cleared interior, side posts with glazed windows, cornice, end
                 * doors, interior piers and ribs, end pilasters and clerestories, then the
                 * optional gabled roof and the wall lights.
                 */
                public Builder hall(int x, int y, int z, int hx, int hz, int height, boolean roof) {
            box(x - hx, y - 2, z - hz, x + hx, y, z + hz, FLOOR); box(x - hx, y + 1, z - hz, x + hx, y + height, z + hz, WALL);
            // Leaves walls three blocks thick and a ceiling two below the top.
            clear(x - hx + 3, y + 1, z - hz + 3, x + hx - 3, y + height - 2, z + hz - 3);
            for (int side : new int[]{-1, 1}) {
                // Bays every 16 along z from -hz + 5 while at least 12 short of the far end; hz 40
                // gives bays at -35, -19, -3 and 13.
                for (int a = -hz + 5; a <= hz - 12; a += 16) {
                    // Each window is cut 5 to 10 past its post and filled with a one-thick GLASS
                    // pane on the wall's centre line, with an EDGE sill and lintel.
                    post(x + side * hx, y, z + a, 2, height + 2); clear(x + side * hx - 3, y + 6, z + a + 5,
                            x + side * hx + 3, y + height - 7, z + a + 10);
                    box(x + side * hx, y + 6, z + a + 5, x + side * hx, y + height - 7, z + a + 10, GLASS);
                    box(x + side * hx - 1, y + 5, z + a + 4, x + side * hx + 1, y + 5, z + a + 11, EDGE);
                    box(x + side * hx - 1, y + height - 6, z + a + 4, x + side * hx + 1, y + height - 6, z + a + 11, EDGE);
                }
                // Wider posts (half 3) stand at both ends of each side wall.
                post(x + side * hx, y, z - hz, 3, height + 2); post(x + side * hx, y, z + hz, 3, height + 2);
            }
            box(x - hx - 1, y + height - 1, z - hz - 1, x + hx + 1, y + height, z + hz + 1, EDGE);
                        // Doors at the centre of both end walls are cut after the walls, so their
                        // AIR wins.
                        door(x, y, z - hz, 3, true); door(x, y, z + hz, 3, true);
            for (int zz = z - hz + 8; zz < z + hz - 5; zz += 16) {
                int bay = zz;
                for (int side : new int[]{-1, 1}) { box(x + side * (hx - 4), y + 1, bay - 1,
                        x + side * (hx - 4), y + height - 4, bay + 1, PIER);
                box(x + side * (hx - 4) - 1, y + height - 5, bay - 2,
                        x + side * (hx - 4) + 1, y + height - 4, bay + 2, EDGE); }
                // A transverse rib whose underside falls parabolically from three below the top at
                // the centre to seven lower at the inner wall. Example: hx 15 gives y+height-3 at
                // the centre and y+height-10 twelve blocks out.
                shape(x - hx + 3, y + height - 10, bay - 1, x + hx - 3, y + height - 2, bay + 1,
                        (lx, yy, lz) -> {
                    double underside = y + height - 3 - 7 * Math.pow((double) Math.abs(lx - x) / Math.max(1, hx - 3), 2);
                    return yy >= underside && yy <= underside + 1.5 ? EDGE : NONE; });
            }
        // End-wall pilasters every 16 from x - hx + 10, skipping any within nine of the centre so
        // the door stays clear.
        for (int side : new int[]{-1, 1}) for (int xx = x - hx + 10; xx < x + hx - 7; xx += 16) {
            if (Math.abs(xx - x) < 9) continue; int face = z + side * hz;
            box(xx - 1, y + 1, face - 1, xx + 1, y + height - 3, face + 1, PIER);
            box(xx - 2, y + height - 4, face - 2, xx + 2, y + height - 3, face + 2, EDGE);
            // Clerestory windows beside each pilaster are added only to halls at least 23 tall.
            if (height >= 23) {
                clear(xx + 3, y + height - 13, face - 3, xx + 6, y + height - 7, face + 3);
                box(xx + 3, y + height - 13, face, xx + 6, y + height - 7, face, GLASS);
                box(xx + 2, y + height - 14, face - 1, xx + 7, y + height - 14, face + 1, EDGE);
            }
        }
            if (roof) {
                for (int a = -hx - 2; a <= hx + 2; a++) {
                    // The gable rises one block for every two toward the centre: hx 10 gives
                    // y+height at the overhang a = ±12 and y+height+6 at a = 0.
                    int h = y + height + (hx + 2 - Math.abs(a)) / 2;
                    // Opens the attic under the roof inside the walls, while gable walls three
                    // thick close both ends.
                    if (Math.abs(a) < hx - 2) clear(x + a, y + height - 1, z - hz + 3, x + a, h - 1, z + hz - 3);
                    if (Math.abs(a) <= hx) { box(x + a, y + height, z - hz, x + a, h, z - hz + 2, WALL);
                        box(x + a, y + height, z + hz - 2, x + a, h, z + hz, WALL); }
                    if (Math.abs(a) >= hx - 2) box(x + a, y + height - 1, z - hz - 2, x + a, h, z + hz + 2, EDGE);
                    box(x + a, h, z - hz - 2, x + a, h + 1, z + hz + 2, ROOF);
                    box(x + a, h + 1, z - hz - 2, x + a, h + 2, z - hz - 1, EDGE)
                        .box(x + a, h + 1, z + hz + 1, x + a, h + 2, z + hz + 2, EDGE);
                    // A rib crosses the roof every 12 blocks of a.
                    if (Math.floorMod(a, 12) == 0) box(x + a, h + 2, z - hz - 2, x + a, h + 2, z + hz + 2, EDGE);
                }
                int ridge = y + height + (hx + 2) / 2; box(x - 1, ridge + 1, z - hz - 3, x + 1, ridge + 3, z + hz + 3, CARVING);
            for (int side : new int[]{-1, 1}) {
                int face = z + side * (hz + 1);
                for (int xx = x - hx + 8; xx <= x + hx - 8; xx += 16) {
                    // End-face piers rise to just above the gable line at their position.
                    int cap = y + height + (hx - Math.abs(xx - x)) / 2;
                    box(xx - 1, y + height - 2, face - 1, xx + 1, cap + 1, face + 1, PIER);
                }
            }
            }
            // Wall lights at y + 4 every 16 along z, three blocks inside each side wall.
            for (int a = -hz + 7; a < hz - 4; a += 16) for (int side : new int[]{-1, 1})
                box(x + side * (hx - 3), y + 4, z + a, x + side * (hx - 3), y + 4, z + a, LIGHT);
            return this;
        }
        /**
         * A straight stair climbing rise blocks over rise * 2 steps along (dx, dz), which are
         * expected axis-aligned. Each height gets a SLAB step and then a FLOOR step: rise 2 gives
         * heights y, y, y+1, y+1 as slab, floor, slab, floor. Each step has two BASE cells below
         * it, four cleared cells above it, EDGE rails one block past width on both sides, and a
         * LIGHT every 12 steps.
         */
        public Builder stair(int x, int y, int z, int width, int rise, int dx, int dz) {
            for (int i = 0; i < rise * 2; i++) {
                int px = x + i * dx, pz = z + i * dz, h = y + i / 2;
                // Width spreads across the direction of travel: moving along x (dz 0) it spans z,
                // and moving along z it spans x.
                box(px - (dz == 0 ? 0 : width), h - 2, pz - (dx == 0 ? 0 : width),
                    px + (dz == 0 ? 0 : width), h - 1, pz + (dx == 0 ? 0 : width), BASE);
                box(px - (dz == 0 ? 0 : width), h, pz - (dx == 0 ? 0 : width),
                    px + (dz == 0 ? 0 : width), h, pz + (dx == 0 ? 0 : width),
                    i % 2 == 0 ? SLAB : FLOOR);
                clear(px - (dz == 0 ? 0 : width), h + 1, pz - (dx == 0 ? 0 : width),
                    px + (dz == 0 ? 0 : width), h + 4, pz + (dx == 0 ? 0 : width));
                for (int side : new int[]{-1, 1}) {
                    int sx = px + side * (width + 1) * dz, sz = pz + side * (width + 1) * dx;
                    box(sx, h, sz, sx, h + 1, sz, EDGE);
                    if (i % 12 == 0) box(sx, h + 2, sz, sx, h + 2, sz, LIGHT);
                }
            } return this;
        }
        /**
         * A row of three-high SHELF along x capped by a slab, with a CABINET in front at z - 1
         * every six blocks.
         */
        public Builder shelf(int x, int y, int z, int width) {
            box(x - width, y, z, x + width, y + 2, z, SHELF); box(x - width, y + 3, z, x + width, y + 3, z, SLAB);
            for (int xx = x - width; xx <= x + width; xx += 6) decor(xx, y, z - 1, CABINET, 0); return this;
        }

        /** A reading table: rows of desks with chairs, a lamp and a cabinet at the end. */
        public Builder table(int x, int y, int z, int hx, int hz) {
            // reach is hx clamped to 2..5, and desks go every three blocks within it; hz of 3 or
            // more gives two facing rows. Example: hx 8 gives reach 5 and desks at x-5, x-2, x+1
            // and x+4.
            int reach = Math.min(5, Math.max(2, hx)); int rows = hz >= 3 ? 2 : 1;
            for (int row = 0; row < rows; row++) {
                // Row 0 sits at z-2 with chairs at z-4; row 1 mirrors it at z+2 with turn 2. A
                // single row sits on z with chairs at z-2.
                int zz = z + (rows == 1 ? 0 : row == 0 ? -2 : 2); int turn = row == 0 ? 0 : 2;
                for (int xx = x - reach; xx <= x + reach; xx += 3)
                    decor(xx, y, zz, DESK, turn).decor(xx, y, zz + (row == 0 ? -2 : 2), CHAIR, row == 0 ? 0 : 2);
            }
            decor(x - reach, y + 1, z - (rows == 1 ? 0 : 2), LAMP, 0);
            // Places the cabinet two blocks past the last possible desk, with a score on top.
            decor(x + reach + 2, y, z, CABINET, 0).decor(x + reach + 2, y + 1, z, SCORE, 0);
            return this;
        }

        /** A tapering strut between two points whose axis must not be vertical. */
        public Builder member(double ax, double ay, double az, double bx, double by, double bz,
                              double widthA, double heightA, double widthB, double heightB, int role) {
            // length is horizontal only, so a vertical axis can't be parameterised and is
            // rejected.
            double dx = bx - ax, dz = bz - az, length = Math.hypot(dx, dz);
            double reach = Math.max(widthA, widthB) + 1;
            if (length < .001) throw new IllegalArgumentException("Member needs a horizontal axis");
            return shape((int) Math.floor(Math.min(ax, bx) - reach), (int) Math.floor(Math.min(ay - heightA, by - heightB)),
                    (int) Math.floor(Math.min(az, bz) - reach), (int) Math.ceil(Math.max(ax, bx) + reach),
                    (int) Math.ceil(Math.max(ay + heightA, by + heightB)), (int) Math.ceil(Math.max(az, bz) + reach),
                    (x, y, z) -> {
                        // t projects horizontally without clamping, so the strut ends flat at both
                        // points.
                        double t = ((x - ax) * dx + (z - az) * dz) / (length * length);
                        if (t < 0 || t > 1) return NONE;
                        double side = Math.abs((x - ax) * -dz + (z - az) * dx) / length;
                        double safeWidth = widthA + (widthB - widthA) * t, safeHeight = heightA + (heightB - heightA) * t;
                        double vertical = Math.abs(y - ay - (by - ay) * t);
                        // Cells must lie within the interpolated width and height, and the 1.72
                        // limit on the sum of their ratios trims the corners of the rectangular
                        // section.
                        return side <= safeWidth && vertical <= safeHeight
                                && side / safeWidth + vertical / safeHeight <= 1.72 ? role : NONE;
                    });
        }

        /**
         * A supported walk with a FLOOR deck.
         */
        public Builder walk(int ax, int ay, int az, int bx, int by, int bz, int half) {
            return walk(ax, ay, az, bx, by, bz, half, true, FLOOR);
        }
        /** A walk laid on existing structure, without supports beneath its deck. */
        public Builder walkOnStructure(int ax, int ay, int az, int bx, int by, int bz, int half, int floorRole) {
            return walk(ax, ay, az, bx, by, bz, half, false, floorRole);
        }
        private Builder walk(int ax, int ay, int az, int bx, int by, int bz, int half,
                             boolean supports, int floorRole) {
            double dx = bx - ax, dz = bz - az, length = Math.hypot(dx, dz);
            // Walks shorter than one block are dropped without error.
            if (length < 1) return this;
            // Rise times two may not exceed length + 1. Example: length 20 allows a rise of 10,
            // and 11 throws.
            if (Math.abs(by - ay) * 2 > length + 1) throw new IllegalArgumentException("Route exceeds a half-block grade");
            // The index is the walk's position in walks, which breaks ownership ties.
            Walk walk = new Walk(ax, ay, az, bx, by, bz, half, walks.size(), supports, floorRole);
            // The piece box reaches half + 3 past the endpoints so supportTerrainCuts sees columns
            // beside the deck; Piece.paint checks only its x/z for walks.
            walks.add(walk); pieces.add(new Piece(Math.min(ax, bx) - half - 3, MIN,
                    Math.min(az, bz) - half - 3, Math.max(ax, bx) + half + 3, Math.max(ay, by) + 7,
                    Math.max(az, bz) + half + 3, -1, null, walk)); return this;
        }
        /**
         * A doorway with a FLOOR threshold, an AIR opening half + 1 wide each side for 7 cells
         * that then tapers, and a matching arch two thick; with half 3 the opening is seven wide.
         */
        public Builder door(int x, int y, int z, int half, boolean acrossX) {
            int hx = acrossX ? half + 1 : 4, hz = acrossX ? 4 : half + 1;
            box(x - (acrossX ? half + 1 : 0), y - 1, z - (acrossX ? 0 : half + 1),
                x + (acrossX ? half + 1 : 0), y, z + (acrossX ? 0 : half + 1), FLOOR);
            shape(x - hx, y + 1, z - hz, x + hx, y + half + 9, z + hz, (xx, yy, zz) -> {
                int h = yy - y - 1;
                double inner = h <= 7 ? half + 1 : Math.max(0,
                        half + 1 - Math.pow((double) (h - 7) / (half + 1), 1.55) * (half + 1));
                return Math.abs(acrossX ? xx - x : zz - z) < inner ? AIR : NONE;
            });
            arch(x, y + 1, z, half + 1, 7, 2, 2, acrossX); return this;
        }
        /**
         * A rubble heap that is height tall over (x, z) and falls linearly toward each side; the
         * two slopes add, so corners sit lower than the middles of the edges.
         */
        public Builder debris(int x, int y, int z, int a, int b, int height) {
            return shape(x - a, y, z - b, x + a, y + height, z + b,
                    (xx, yy, zz) -> (yy - y) <= height - ((double) (Math.abs(xx - x) * height) / (a + 1))
                            - ((double) (Math.abs(zz - z) * height) / (b + 1)) ? RUBBLE : NONE);
        }
    }
}
