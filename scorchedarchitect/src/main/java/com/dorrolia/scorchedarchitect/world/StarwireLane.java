/*
 * Describes one lane of a multi-lane starwire bundle on a block face and provides the helpers that
 * place, size and shape such lanes. Lane positions come from fixed stripe patterns, which are
 * parsed once at class load into start, width and jacket values; profile() turns these into a
 * cross-section measured in 320ths of a block. outline() sweeps that section along the segments
 * StarwireLead.trace reports and adds boxes for folded ends. placement() reads the wire and lanes
 * already on the clicked face, chooses the run direction and a free lane index, and may move a
 * single existing inlay into a lane; free() does the wraparound search for both.
 */
package com.dorrolia.scorchedarchitect.world;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.BooleanOp;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Description of one placed lane: its material, face, direction, channel
 * position, jacket widths and resolved route.
 */
public record StarwireLane(BlockState material, Direction normal, Direction along,
        int index, boolean raised, int startUnits, int colorWidth, int wallLeft,
        int wallRight, StarwireLead.Route route) {
    /** Most lanes one face can hold. */
    static final int CAPACITY = 6;

    /**
     * Bit 60 lies above the per-lane bits (0 to 35) and the per-face pairs (48 to 59), so it can
     * tag a value as a lane without colliding with either.
     */
    private static final long TOKEN = 1L << 60;

    /**
     * Each face gets two bits starting at bit 48, so the six faces fill bits 48 to 59; for
     * example, ordinal 1 gives 3 shifted left by 50.
     */
    static long face(Direction n) {
        return 3L << (48 + n.ordinal() * 2);
    }

    /**
     * Each face gets six bits, one per lane: ordinal 2 with index 4 sets bit 16. The index must
     * stay below CAPACITY, or the bit lands in the next face's range.
     */
    static long stored(Direction n, int index) {
        return 1L << (n.ordinal() * CAPACITY + index);
    }

    static long bit(Direction n, int index) {
        return TOKEN | stored(n, index);
    }

    static boolean isLane(long token) {
        return (token & TOKEN) != 0;
    }

    /**
     * Clearing only the tag bit gives back exactly what stored() produced.
     */
    static long position(long token) {
        return token & ~TOKEN;
    }

    /**
     * Tangent 1 is the ordinary run direction and tangent 3 the alternate one; placement() records
     * which one it chose in Placement.alternate.
     */
    static Direction axis(Direction normal, boolean alternate) {
        return StarwirePanel.tangents(normal)[alternate ? 3 : 1];
    }

    /** Crosswise channel center as a fraction of the block. */
    public double centerFraction() {
        // A block is 320 units across, so a mid of 160 gives 0.5.
        return mid() / 320.0;
    }

    /** Discrete nominal channel center, in units. */
    int mid() {
        // Stripe cells are 20 units wide, so adding 10 per cell lands on the stripe's middle: a
        // start of 60 and a width of 3 give 90.
        return startUnits + colorWidth * 10;
    }

    /** Height the lane starts at; raised lanes sit 20 units up. */
    int base() {
        return raised ? 20 : 0;
    }

    /** One color stripe: start in units, width in cells, and the jacket widths on each side. */
    record Stripe(int start, int width, int left, int right) {}

    /** Stripe layouts indexed by lane count; 'X' marks stripe cells, '-' jacket cells. */
    private static final String[] PROFILES = {
            "",
            "     -XXXX-     ",
            "__-XXX-__-XXX-__",
            "_-XX-_-XX-_-XX-_",
            "_-X-_-X--X-_-X-_",
            "_-XX-XX-X-XX-XX_",
            "_-X-X-X--X-X-X-_",
    };

    /**
     * STRIPES[count] holds the stripes of a face with count lanes, in left-to-right scan order;
     * entry 0 stays null.
     */
    private static final Stripe[][] STRIPES = profiles();

    /**
     * Each pattern character is one 20-unit cell, a sixteenth of the block, and each run of X
     * becomes one stripe. A pattern must contain exactly as many runs as its index, because
     * result[count] has that length.
     */
    private static Stripe[][] profiles() {
        Stripe[][] result = new Stripe[PROFILES.length][];
        for (int count = 1; count < PROFILES.length; count++) {
            String pattern = PROFILES[count];
            result[count] = new Stripe[count];
            int rank = 0;
            for (int x = 0; x < 16;) {
                if (pattern.charAt(x) != 'X') {
                    x++;
                    continue;
                }
                int start = x;
                while (x < 16 && pattern.charAt(x) == 'X')
                    x++;
                // Jackets are measured outward from the cell just before the run and the cell just
                // after it.
                int left = jacket(pattern, start - 1, -1);
                int right = jacket(pattern, x, 1);
                int units = start * 20;
                // For four, five and six lanes, the measured jackets are replaced by two half
                // cells on each side. The five-lane layout is also shifted half a cell toward the
                // start, so its first stripe begins at 30 rather than 40.
                if (count == 5) {
                    units -= 10;
                    right = 2;
                    left = 2;
                } else if (count == 6) {
                    right = 2;
                    left = 2;
                } else if (count == 4) {
                    right = 2;
                    left = 2;
                }
                result[count][rank++] = new Stripe(units, x - start, left, right);
            }
        }
        return result;
    }

    /**
     * Walks dash cells from at in the direction of step and returns the jacket width in 10-unit
     * half cells. For the single lane, the dash at index 5 is followed by a space at index 4,
     * which gives a width of 1 and a result of 2.
     */
    private static int jacket(String pattern, int at, int step) {
        int end = at;
        while (end >= 0 && end < 16 && pattern.charAt(end) == '-')
            end += step;
        int width = Math.abs(end - at);
        // Jackets that don't meet another stripe count double.
        return end >= 0 && end < 16 && pattern.charAt(end) == 'X' ? width : 2 * width;
    }

    /**
     * Valid only for a count from 1 to 6 and a rank below that count.
     */
    static Stripe stripe(int count, int rank) {
        return STRIPES[count][rank];
    }

    /**
     * Keeps this lane when StarwireLead.resolve finds no route; otherwise returns a copy that
     * differs only in its route.
     */
    StarwireLane routed(StarwireAssembly.Parts self) {
        StarwireLead.Route ends = StarwireLead.resolve(self, this);
        return ends == null ? this : new StarwireLane(material, normal, along, index,
                raised, startUnits, colorWidth, wallLeft, wallRight, ends);
    }

    /** Cross-section of this lane. */
    StarwireLead.Profile profile() {
        // Only the one-lane layout has a four-cell stripe, so a width of 4 means a lone lane,
        // which uses the inlay's own single profile.
        if (colorWidth == 4) {
            return StarwireLead.Profile.single(((StellarInlay) material.getBlock()).smooth(), base());
        }
        int start = startUnits;
        int end = start + colorWidth * 20;
        int b = base();
        // Crosswise, the section runs jacket edge, stripe start, stripe end, jacket edge; heights
        // are the base, base plus 27 and base plus 30. For example, the first of two lanes (start
        // 60, width 3, jackets 2) spans 40 to 140.
        return new StarwireLead.Profile(start - wallLeft * 10, start, start, end, end,
                end + wallRight * 10, b, b + 27, b + 27, b + 30);
    }

    /**
     * Collision and selection shape of the routed lane: boxes along each traced
     * segment, eight steps where the profile changes, plus the folds at its ends.
     */
    public VoxelShape outline() {
        java.util.ArrayList<VoxelShape> boxes = new java.util.ArrayList<>();
        StarwireLead.trace(this, (dir, first, last, startProfile, endProfile) -> {
            // Equal end profiles need one box. A changing profile is approximated by eight boxes,
            // each taking the wider extent of its two blended ends.
            int steps = startProfile.equals(endProfile) ? 1 : 8;
            for (int i = 0; i < steps; i++) {
                StarwireLead.Profile from = startProfile.blend(endProfile, i, steps);
                StarwireLead.Profile to = startProfile.blend(endProfile, i + 1, steps);
                double[] lo = new double[3];
                double[] hi = new double[3];
                int up = normal.getAxis().ordinal();
                int length = dir.getAxis().ordinal();
                int cross = EdgeStrip.axis(normal, dir).getAxis().ordinal();
                int base = Math.min(from.base(), to.base());
                int height = Math.max(from.lightH(), to.lightH());
                // When the normal points negative, heights are measured down from 320, so the box
                // stays against that face of the block.
                lo[up] = normal.getAxisDirection() == Direction.AxisDirection.POSITIVE
                        ? base : 320 - height;
                hi[up] = normal.getAxisDirection() == Direction.AxisDirection.POSITIVE
                        ? height : 320 - base;
                // The segment is split evenly: with first 0, last 320 and eight steps, step 2
                // spans 80 to 120.
                lo[length] = first + (double) ((last - first) * i) / steps;
                hi[length] = first + (double) ((last - first) * (i + 1)) / steps;
                lo[cross] = Math.min(from.wallL(), to.wallL());
                hi[cross] = Math.max(from.wallR(), to.wallR());
                // Dividing units by 20 gives the 0 to 16 pixel coordinates that Block.box takes.
                boxes.add(Block.box(lo[0] / 20.0, lo[1] / 20.0, lo[2] / 20.0,
                        hi[0] / 20.0, hi[1] / 20.0, hi[2] / 20.0));
            }
        });
        // Folds are added at both run ends and at any left or right arm, which leaves crosswise to
        // the run.
        if (route != null) {
            foldOutline(boxes, along.getOpposite(), route.low());
            foldOutline(boxes, along, route.high());
            Direction side = EdgeStrip.axis(normal, along);
            if (route.left() != null) foldOutline(boxes, side.getOpposite(), route.left().bend());
            if (route.right() != null) foldOutline(boxes, side, route.right().bend());
        }
        VoxelShape shape = Shapes.empty();
        // Boxes are joined unoptimized and optimized once at the end; with no boxes the result is
        // empty.
        for (VoxelShape box : boxes) shape = Shapes.joinUnoptimized(shape, box, BooleanOp.OR);
        return shape.optimize();
    }

    private void foldOutline(List<VoxelShape> boxes, Direction arm, StarwireLead.End end) {
        // A fold value of 0 means the end has no fold.
        if (end.fold() == 0) return;
        StarwireLead.Profile section = end.section();
        double[] lo = new double[3];
        double[] hi = new double[3];
        boolean lip = end.fold() == 2;
        int normalAxis = normal.getAxis().ordinal();
        int armAxis = arm.getAxis().ordinal();
        int crossAxis = EdgeStrip.axis(normal, arm).getAxis().ordinal();
        // A lip (fold 2) is lightH deep along the normal and sits just beyond the block boundary
        // on the arm side. Any other fold spans the full 320 units along the normal, lightH thick,
        // inside the block at the arm edge.
        int depth = lip ? section.lightH() : 320;
        lo[normalAxis] = normal.getAxisDirection() == Direction.AxisDirection.POSITIVE
                ? 0 : 320 - depth;
        hi[normalAxis] = lo[normalAxis] + depth;
        lo[crossAxis] = section.wallL();
        hi[crossAxis] = section.wallR();
        lo[armAxis] = arm.getAxisDirection() == Direction.AxisDirection.POSITIVE
                ? (lip ? 320 : 320 - section.lightH()) : (lip ? -section.lightH() : 0);
        hi[armAxis] = lo[armAxis] + section.lightH();
        boxes.add(Block.box(lo[0] / 20.0, lo[1] / 20.0, lo[2] / 20.0,
                hi[0] / 20.0, hi[1] / 20.0, hi[2] / 20.0));
    }

    /** A resolved lane placement, with the lane an existing wire moves to if any. */
    record Placement(Direction normal, int index, boolean alternate,
            int moveSlot, int originalIndex) {}

    /** Whether the block holds lanes on the face, or a single straight inlay there. */
    static boolean bundleFace(BlockGetter world, BlockPos pos, BlockState old, Direction normal) {
        // A plain inlay qualifies only when it lies on this face and runs straight.
        if (old.getBlock() instanceof StellarInlay) {
            return StellarInlay.normal(old) == normal && straight(old);
        }
        if (old.getBlock() instanceof StarwireAssembly
                && StarwireCover.entity(world, pos) instanceof StarwireAssembly.Parts parts) {
            // Any lane already taken on the face settles the question.
            if (parts.taken(normal) != 0) return true;
            int paid = StarwireAssembly.face(parts.layerMask(false), normal) & 0x1F;
            // Otherwise, exactly one of the face's five low bits must be set, and the inlay found
            // on this face must be straight.
            if (Integer.bitCount(paid) != 1) return false;
            for (BlockState wire : parts.models()) {
                if (wire.getBlock() instanceof StellarInlay && StellarInlay.normal(wire) == normal) {
                    return straight(wire);
                }
            }
            return false;
        }
        return false;
    }

    /**
     * All connected ports must share one axis, so an inlay with no port or one port passes, while
     * ports facing north and east fail.
     */
    private static boolean straight(BlockState state) {
        Direction[] sides = StellarInlay.sides(state);
        Direction.Axis axis = null;
        for (int i = 0; i < 4; i++) {
            if (StellarInlay.port(state, i) == 0)
                continue;
            if (axis != null && axis != sides[i].getAxis())
                return false;
            axis = sides[i].getAxis();
        }
        return true;
    }

    /**
     * Resolves placing an inlay as a lane against the existing lanes of its face.
     *
     * @return the resolved placement, or {@code null} when impossible.
     */
    static Placement placement(BlockPlaceContext c, BlockState incoming,
            BlockState old, long requested) {
        if (!(incoming.getBlock() instanceof StellarInlay)
                || !(old.getBlock() instanceof StellarInlay) && !(old.getBlock() instanceof StarwireAssembly)) {
            return null;
        }
        Level w = c.getLevel();
        BlockPos pos = c.getClickedPos();
        Direction n = StellarInlay.normal(incoming);
        StarwireAssembly.Parts parts = StarwireCover.entity(w,
                pos) instanceof StarwireAssembly.Parts found
                ? found
                : null;
        // occupied is a six-bit mask of lanes already used on this face.
        int occupied = parts == null ? 0 : parts.taken(n);
        long ordinary = StarwireAssembly.occupied(w, pos, old, incoming);
        int original = StarwireAssembly.face(ordinary, n) & 0x1F;
        int arm = StarwireAssembly.face(requested, n) & 0x0F;
        // Lanes only form over wire or lanes already present on this face.
        if (original == 0 && occupied == 0)
            return null;

        // Existing ports are translated into the incoming inlay's side order, so connected can be
        // compared bit for bit with arm.
        Direction[] directions = StellarInlay.sides(StellarInlay.faceState(incoming, n, false));
        Direction second = axis(n, true);
        int connected = 0;
        int moveSlot = -1;
        java.util.List<BlockState> sources = parts == null ? List.of(old) : parts.models();
        for (BlockState state : sources) {
            if (state.getBlock() instanceof StellarInlay && StellarInlay.normal(state) == n) {
                int slot = StarwireAssembly.slot((StarwirePiece) state.getBlock());
                // moveSlot holds the slot of the only inlay on this face, or -2 once a second one
                // is found.
                moveSlot = moveSlot == -1 ? slot : -2;
                Direction[] sides = StellarInlay.sides(state);
                for (int i = 0; i < 4; i++) {
                    if (StellarInlay.port(state, i) != 0) {
                        for (int j = 0; j < 4; j++)
                            if (directions[j] == sides[i])
                                connected |= 1 << j;
                    }
                }
            }
        }
        int live = connected | (original & 0x0F);
        // Reject an arm that meets no existing connection and doesn't overlap what is there.
        if (occupied == 0 && arm != 0 && (arm & live) == 0
                && !StarwireAssembly.overlaps(ordinary, requested))
            return null;

        boolean alternate;
        // The run direction comes from the first that applies: existing lanes, the requested arm,
        // a connected port, or the first live bit.
        if (occupied != 0) {
            alternate = parts.laneAlong(n) == second;
        } else if (arm != 0) {
            alternate = directions[Integer.numberOfTrailingZeros(arm)].getAxis() == second.getAxis();
        } else if (connected != 0) {
            alternate = directions[Integer.numberOfTrailingZeros(connected)].getAxis() == second.getAxis();
        } else if (live == 0) {
            // With nothing live, the player's facing axis is used, unless a loaded neighbor along
            // a tangent already has lanes on this face running toward it.
            Direction.Axis axis = c.getHorizontalDirection().getAxis();
            for (Direction direction : StarwirePanel.tangents(n)) {
                BlockPos near = pos.relative(direction);
                if (StarwireEdges.loaded(w, near) == null)
                    continue;
                if (StarwireCover.entity(w, near) instanceof StarwireAssembly.Parts neighbor
                        && neighbor.taken(n) != 0 && neighbor.laneAlong(n).getAxis() == direction.getAxis()) {
                    axis = direction.getAxis();
                    break;
                }
            }
            alternate = axis == second.getAxis();
        } else {
            alternate = directions[Integer.numberOfTrailingZeros(live)].getAxis() == second.getAxis();
        }
        Direction along = axis(n, alternate);
        // A requested arm must run along the lane, not across it.
        if (arm != 0 && directions[Integer.numberOfTrailingZeros(arm)].getAxis() != along.getAxis())
            return null;
        // Existing wire can only become a lane when it is a single inlay on one bit.
        if (original != 0 && (moveSlot < 0 || Integer.bitCount(original) != 1))
            return null;
        int oldIndex = -1;
        if (moveSlot >= 0 && Integer.bitCount(original) == 1) {
            // The moved inlay searches from half its position within its style and reserves what
            // it finds, so the incoming lane cannot take the same index.
            oldIndex = free(occupied, (moveSlot
                    % StarwireAssembly.MATERIALS_PER_STYLE) / 2);
            if (oldIndex >= 0)
                occupied |= 1 << oldIndex;
        }
        // The ink ordinal is the default preferred lane; free() wraps it modulo 6.
        int color = ((StarwirePiece) incoming.getBlock()).ink().ordinal();
        int preferred = color;
        // A matching lane in a neighbor along the run takes precedence; the neighbor ahead is
        // checked before the one behind.
        for (Direction dir : new Direction[] { along, along.getOpposite() }) {
            BlockPos q = pos.relative(dir);
            if (StarwireEdges.loaded(w, q) == null)
                continue;
            if (StarwireCover.entity(w, q) instanceof StarwireAssembly.Parts neighbor) {
                int match = neighbor.matchingLane(n, along, incoming, occupied);
                if (match >= 0) {
                    preferred = match;
                    break;
                }
            }
        }
        // The index is -1 when all six lanes are taken.
        return new Placement(n, free(occupied, preferred), alternate,
                oldIndex < 0 ? -1 : moveSlot, oldIndex);
    }

    /** First free lane at or after the preferred one, wrapping around; -1 when the face is full. */
    static int free(int occupied, int preferred) {
        // For example, with lanes 0 and 2 taken (mask 5) and a preference of 2, j=2 is taken and
        // j=3 is returned; a preference of 8 starts at 2.
        for (int i = 0; i < CAPACITY; i++) {
            int j = (i + preferred) % CAPACITY;
            if ((occupied & (1 << j)) == 0)
                return j;
        }
        return -1;
    }
}
