/*
 * Turns the wire pieces of one block cell into a flat list of textured quads, four Vertex entries
 * per quad, working in integer units of 1/320 block. assemble passes each state to edge, panel or
 * inlay, then adds lanes, junction caps and joints; these append axis-aligned boxes, reading
 * palette and sourceRail as shared state, while sloped or curved pieces go straight into bends as
 * finished quads. exterior cuts space on every box edge, fills a cell grid by material priority,
 * and emits each exposed face as greedily merged rectangles, followed by the bend quads and the
 * junction fans. edge must run before exterior, because it fills railSides, through and fittings,
 * which decide rail ownership and band trimming there. The mounted build adds step boxes through
 * virtualMount and then maps every position through the mount.
 */
package com.dorrolia.scorchedarchitect.world;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.BooleanOp;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Builds the exterior mesh of starwire pieces from axis-aligned boxes, bend
 * quads and junction caps, in 1/320 block units.
 */
public final class StarwireSurface {
    /**
     * Rail state stamped into every Box added while it is set. edge sets it, and assemble clears
     * it before every other kind of piece. exterior uses it so ownsSection can drop the box from
     * cells another rail claims; it stays null for panels, inlays, lanes and joint boxes.
     */
    private BlockState sourceRail;
    /**
     * When non-null, box passes each stored coordinate through unfit, so boxes given in mounted
     * space land in unit space. Only the mounted build sets it, and only around its step loop.
     */
    private StarwireMount virtualMount;

    /**
     * Positions are in block units (coordinate / 320), so 0..1 spans the cell and elbows or folds
     * may reach past it. paint is the packed material code, and nx, ny, nz are the unit normal.
     */
    public record Vertex(float x, float y, float z, float u, float v, int paint,
                         float nx, float ny, float nz) {
    }

    /**
     * lo and hi hold the low and high corner per axis in 1/320 units. The arrays stay mutable
     * because trimReturn clips them in place. material packs palette*3 + band, with band 1..3;
     * panel codes are shifted above PANEL_PAINT.
     */
    private record Box(int[] lo, int[] hi, int material, BlockState rail) {

    }

    /**
     * Solid boxes waiting to be voxelized by exterior; a later box does not simply win there,
     * because overlaps are resolved by material priority.
     */
    private final List<Box> boxes = new ArrayList<>();
    /**
     * Current paint set: ink ordinal*2, plus 1 when unlit. Every box call reads it; for example,
     * ink ordinal 2 unlit gives 5, so a band-2 box gets material 5*3+2 = 17.
     */
    private int palette;
    /**
     * Units per block edge; every box coordinate is an integer on this scale, so 70 units is
     * 70/320 of a block.
     */
    private static final int SIZE = 320;
    /**
     * Quads added directly as vertices, four per quad, bypassing the voxel grid; exterior appends
     * them after the merged faces.
     */
    private final List<Vertex> bends = new ArrayList<>();

    /**
     * Shortcut with no joints, lanes, mount or steps; positions come back unmapped.
     */
    public static List<Vertex> build(List<BlockState> states) {
        return build(states, List.of());
    }

    public static List<Vertex> build(List<BlockState> states,
                                     List<Join> joints) {
        return build(states, joints, List.of());
    }

    public static List<Vertex> build(List<BlockState> states,
                                     List<Join> joints, List<StarwireLane> lanes) {
        // Uses the full mount with no steps or trims, and returns the exterior without any mount
        // mapping.
        return assemble(states, joints, lanes).exterior();
    }

    private static StarwireSurface assemble(List<BlockState> states,
                                            List<Join> joints, List<StarwireLane> lanes) {
        // The short form fixes the FULL mount and empty step and trim lists.
        return assemble(states, joints, lanes, StarwireMount.FULL,
                List.of(), List.of());
    }

    /**
     * Creates a fresh surface and fills it in a fixed order: pieces first, each trimmed right
     * after its own boxes, then lanes, then junction caps, then joints. The result still needs
     * exterior to become vertices.
     */
    private static StarwireSurface assemble(List<BlockState> states,
                                            List<Join> joints, List<StarwireLane> lanes,
                                            StarwireMount mount,
                                            List<StarwireSteps.Step> steps,
                                            List<StarwireSteps.Trim> trims) {
        var shape = new StarwireSurface();
        for (var state : states) {
            // Boxes before this index belong to earlier pieces; trimReturn clips only from here
            // on.
            int first = shape.boxes.size();
            // Cleared so panel and inlay boxes do not inherit the previous rail as owner; edge
            // sets it again for its own boxes.
            shape.sourceRail = null;
            // Each state must hold a StarwirePiece block, or this cast throws ClassCastException
            // before any branch is taken.
            var straight = (StarwirePiece) state.getBlock();
            // Lit pieces take the even palette and unlit ones the odd: ink 1 lit gives 2, ink 1
            // unlit gives 3.
            shape.palette = straight.ink().ordinal() * 2
                    + (state.getValue(StarwirePiece.LIT) ? 0 : 1);
            if (state.getBlock() instanceof EdgeStrip) {
                shape.edge(state, states);
            } else if (state.getBlock() instanceof StarwirePanel) {
                var normal = StellarInlay.normal(state);
                // Picks an up axis that is never parallel to the normal (EAST for a vertical
                // normal, UP otherwise), so EdgeStrip.axis always gets two different axes.
                var up = normal.getAxis() == Direction.Axis.Y
                        ? Direction.EAST : Direction.UP;
                var right = EdgeStrip.axis(normal, up);
                shape.panel(state, normal, up, right);
            } else {
                // The check compares state identity, so the piece itself never counts; only
                // another StellarInlay facing the same normal sets paired.
                boolean paired = false;
                for (var other : states) {
                    if (other != state
                            && other.getBlock() instanceof StellarInlay
                            && StellarInlay.normal(other)
                                    == StellarInlay.normal(state)) {
                        paired = true;
                        break;
                    }
                }
                shape.inlay(state, paired, states);
                // Trims apply only to the boxes this piece just added.
                shape.trimReturn(state, first, mount, steps, trims);
            }
        }
        // Reset after the loop, so lane and junction boxes carry no rail and ownsSection never
        // drops them.
        shape.sourceRail = null;
        for (var lane : lanes) {
            shape.addLane(lane);
        }
        // Runs after all pieces, because a cap depends on the arms of every inlay on a face; its
        // box uses the palette collectJunctions sets itself.
        shape.collectJunctions(states);
        for (var joint : joints) {
            // Joints add boxes with their own palette and no rail; outward and bent octants add to
            // bends instead.
            shape.mitre(joint);
        }
        return shape;
    }

    /** Materials above this value belong to mount panels. */
    private static final int PANEL_PAINT = StarwirePiece.Ink.values().length * 6;
    /** Bit per direction: the host-side faces of mounted panels. */
    private int panelBacks;

    /** A thin full-face plate, plus a strip on each folded side. */
    private void panel(BlockState state, Direction normal, Direction up, Direction right) {
        // Marks the host side, opposite the normal. exterior repaints panel faces that lie on that
        // cell face with the band-1 wire paint.
        panelBacks |= 1 << normal.getOpposite().ordinal();
        // Plate depth along the normal. box measures from the face the direction points away from,
        // so 0..2 hugs the host face.
        int thickness = 2;
        // Full 320 by 320 plate. Adding PANEL_PAINT lifts the code past every wire material, so
        // with palette p the stored code is p*3 + 3 + PANEL_PAINT.
        box(normal, up, right, 0, thickness, 0, SIZE, 0, SIZE,
                3 + PANEL_PAINT);
        // Bit i of FOLDS selects tangents[i].
        int folds = state.getValue(StarwirePanel.FOLDS);
        Direction[] tangents = StarwirePanel.tangents(normal);
        for (int i = 0; i < tangents.length; i++) {
            if ((folds & 1 << i) != 0) {
                Direction tangent = tangents[i];
                // Each strip is 2 units deep along the normal and sits at 320..322 along its
                // tangent, just past that side of the cell, covering the plate's edge.
                box(normal, tangent, EdgeStrip.axis(normal, tangent), 0, thickness,
                        SIZE, SIZE + 2, 0, SIZE, 3 + PANEL_PAINT);
            }
        }
    }

    /**
     * axis is the Direction.Axis ordinal of the face normal and sign is its direction as ±1. plane
     * is the cap's coordinate on that axis, and colors holds the band-3 paint per Direction
     * ordinal after empty sides are filled.
     */
    private record Junction(int axis, int sign, int plane, int[] colors) {

    }

    private final List<Junction> junctions = new ArrayList<>();

    /**
     * Records a junction cap on every face where inlay arms of more than one
     * colour meet; colors holds the arm paint per direction, 0 for none.
     */
    private void collectJunctions(List<BlockState> states) {
        // One pass per direction in EdgeStrip.DIR; colors is indexed by Direction ordinal and has
        // six entries.
        for (var dir : EdgeStrip.DIR) {
            int[] colors = new int[6];
            int arms = 0;
            for (var state : states) {
                if (!StellarInlay.surface(state)
                        || StellarInlay.normal(state) != dir
                        || state.getBlock() instanceof StarwirePanel) {
                    continue;
                }
                var body = (StellarInlay) state.getBlock();
                var sides = StellarInlay.sides(state);
                // Band-3 paint of the arm's palette, so (color - 1) / 6 recovers the ink. Ink 1
                // unlit gives 3*3 + 3 = 12, and (12 - 1) / 6 = 1.
                int color = (body.ink().ordinal() * 2
                        + (state.getValue(StarwirePiece.LIT) ? 0 : 1)) * 3 + 3;
                // Each non-zero port paints its side. A later inlay on the same side overwrites
                // that colour without counting a new arm.
                for (int i = 0; i < 4; i++) {
                    if (StellarInlay.port(state, i) != 0) {
                        int d = sides[i].ordinal();
                        if (colors[d] == 0) {
                            arms++;
                        }
                        colors[d] = color;
                    }
                }
            }
            // A single arm has nothing to meet, so it gets no cap.
            if (arms < 2) {
                continue;
            }
            // woven becomes true only when two coloured sides differ in ink, so a crossing of lit
            // and unlit wire of one ink gets no cap. For example, colours 3 and 12 give inks 0 and
            // 1.
            int ch = -1;
            boolean woven = false;
            for (int c : colors) {
                if (c != 0) {
                    int res = (c - 1) / 6;
                    if (ch >= 0 && res != ch) {
                        woven = true;
                    }
                    ch = res;
                }
            }
            if (!woven) {
                continue;
            }
            // Reads from the unfilled copy, so a side filled in this loop is never used as the
            // source for another side.
            var snapped = colors.clone();
            for (var side : StarwirePanel.tangents(dir)) {
                if (colors[side.ordinal()] == 0) {
                    // An empty side takes the colour of a perpendicular arm,
                    // or else of the opposite one.
                    int from = snapped[side.getOpposite().ordinal()];
                    for (var other : StarwirePanel.tangents(dir)) {
                        if (other.getAxis() != side.getAxis()
                                && snapped[other.ordinal()] != 0) {
                            from = snapped[other.ordinal()];
                            break;
                        }
                    }
                    colors[side.ordinal()] = from;
                }
            }
            // The cap sits 50 units in from the face the normal points away from, at the top of
            // the inlay bands: plane 50 for a positive normal, 270 for a negative one.
            int d = 50;
            var axis = dir.getAxis();
            int sign = dir.getAxisDirection() == Direction.AxisDirection.POSITIVE
                    ? 1 : -1;
            junctions.add(new Junction(axis.ordinal(), sign,
                    sign > 0 ? d : SIZE - d, colors));
            Direction a = StarwirePanel.tangents(dir)[1];
            Direction b = StarwirePanel.tangents(dir)[3];
            // Recovers the palette of tangent a, so the box's material equals colors[a]: (12 - 1)
            // / 3 = 3, and 3*3 + 3 = 12.
            palette = (colors[a.ordinal()] - 1) / 3;
            // One-unit-thick 64 by 64 slab at the centre (128..192). exterior hides its top face,
            // and the fans from drawJunctions cover that spot.
            box(dir, a, b, d - 1, d, 128, 192, 128, 192, 3);
        }
    }

    /**
     * Places a point on plane along axis n, with u and v on the next two axes in cyclic order. The
     * texture coordinates repeat u and v in block units, and the normal is ±1 on axis n.
     */
    private static Vertex vertex(int n, int sign, int plane, int u, int v, int paint) {
        float[] p = new float[3];
        p[n] = plane / 320f;
        p[(n + 1) % 3] = u / 320f;
        p[(n + 2) % 3] = v / 320f;
        return new Vertex(p[0], p[1], p[2], u / 320f, v / 320f, paint,
                n == 0 ? sign : 0, n == 1 ? sign : 0, n == 2 ? sign : 0);
    }

    /** Draws each junction cap as three fan triangles per coloured side. */
    private void drawJunctions(List<Vertex> vertices) {
        for (var j : junctions) {
            for (var dir : EdgeStrip.DIR) {
                int color = j.colors[dir.ordinal()];
                if (color == 0) {
                    continue;
                }
                int axis = j.axis, sign = j.sign;
                // du and dv give the arm's direction in the cap's (u, v) frame: a side on axis
                // (axis + 1) % 3 moves along u, any other side along v.
                int du = dir.getAxis().ordinal() == (axis + 1) % 3
                        ? (dir.getAxisDirection() == Direction.AxisDirection.POSITIVE ? 1 : -1) : 0;
                int dv = du == 0
                        ? (dir.getAxisDirection() == Direction.AxisDirection.POSITIVE ? 1 : -1) : 0;
                // q = 0, 1 and 2 span cuts -32..-30, -30..30 and 30..32 across the arm. This makes
                // a wide middle wedge and two 2-unit slivers at its edges, all reaching 32 units
                // out from the centre.
                for (int q = 0; q < 3; q++) {
                    int[] cuts = {-32, -30, 30, 32};
                    int neighborColor = -1;
                    if (q != 1) {
                        int side = q == 0 ? -1 : 1;
                        // (pu, pv) is the arm direction turned a quarter turn, one way for q = 0
                        // and the other for q = 2, to find the side that borders this sliver.
                        int pu = -dv * side, pv = du * side;
                        int n = pu != 0 ? (axis + 1) % 3 : (axis + 2) % 3;
                        var sideDir = Direction.fromAxisAndDirection(
                                Direction.Axis.values()[n],
                                pu + pv > 0 ? Direction.AxisDirection.POSITIVE
                                        : Direction.AxisDirection.NEGATIVE);
                        neighborColor = j.colors[sideDir.ordinal()];
                    }
                    int vertexColor = color;
                    // A sliver beside a side whose ink, taken as (c - 1) / 6, differs drops one
                    // paint, from band 3 to band 2 of the same palette: 12 becomes 11.
                    if (q != 1 && (neighborColor - 1) / 6 != (color - 1) / 6) {
                        vertexColor = color - 1;
                    }
                    int a = SIZE / 2;
                    var center = vertex(axis, sign, j.plane, a, a, vertexColor);
                    var b1 = vertex(axis, sign, j.plane,
                            a + 32 * du - cuts[q] * dv, a + 32 * dv + cuts[q] * du,
                            vertexColor);
                    var b2 = vertex(axis, sign, j.plane,
                            a + 32 * du - cuts[q + 1] * dv, a + 32 * dv + cuts[q + 1] * du,
                            vertexColor);
                    // Each fan triangle is stored as a four-vertex quad that closes back on the
                    // centre. The two rim points swap for negative caps, so the winding still
                    // faces along the normal.
                    vertices.add(center);
                    vertices.add(sign > 0 ? b1 : b2);
                    vertices.add(sign > 0 ? b2 : b1);
                    vertices.add(center);
                }
            }
        }
    }

    /** Adds a box given as ranges measured from the side of each direction. */
    private void box(Direction a, Direction b, Direction c,
                     int amin, int amax, int bmin, int bmax, int cmin, int cmax, int material) {
        int[] lo = new int[3];
        int[] hi = new int[3];
        // The three directions must lie on different axes. Otherwise one range overwrites another
        // and the third axis stays 0..0, which covers no cells in exterior.
        range(a, amin, amax, lo, hi);
        range(b, bmin, bmax, lo, hi);
        range(c, cmin, cmax, lo, hi);
        if (virtualMount != null) {
            for (int axis = 0; axis < 3; axis++) {
                // Rounding back to whole units keeps every coordinate on the 1/320 grid that
                // exterior cuts on.
                lo[axis] = Math.round(virtualMount.unfit(axis, lo[axis] / 320.0) * 320f);
                hi[axis] = Math.round(virtualMount.unfit(axis, hi[axis] / 320.0) * 320f);
            }
        }
        // The material is packed here from the current palette, so callers pass only the band 1..3
        // or a panel code.
        boxes.add(new Box(lo, hi, palette * 3 + material, sourceRail));
    }

    /**
     * Measures min..max from the face d points away from: EAST 0..70 gives 0..70 on x, while WEST
     * 0..70 gives 250..320.
     */
    private static void range(Direction d, int min, int max, int[] lo, int[] hi) {
        int axis = d.getAxis().ordinal();
        boolean positive = d.getAxisDirection() == Direction.AxisDirection.POSITIVE;
        lo[axis] = positive ? min : SIZE - max;
        hi[axis] = positive ? max : SIZE - min;
    }

    /**
     * Builds a rail along one cell edge. The two EDGES directions are the faces it hugs, a and b
     * measure inward from them, and forward runs along the edge. It also records the rail in
     * railSides and its fitted ends in fittings and through, for exterior.
     */
    private void edge(BlockState state, List<BlockState> rails) {
        railSides.add(state);
        int index = state.getValue(EdgeStrip.EDGE);
        Direction[] ends = EdgeStrip.EDGES[index];
        Direction a = ends[0].getOpposite();
        Direction b = ends[1].getOpposite();
        Direction forward = EdgeStrip.axis(a, b);
        int loKind = EdgeStrip.lowTip(state);
        int hiKind = EdgeStrip.highTip(state);
        // Tip kinds 8 and up are joins and kind 4 is a through fitting; both keep a full band-1
        // end. Otherwise the low two bits pick the end: 0 inset, 1 flush, 2 or 3 an elbow. For
        // example, kind 6 is a fitting with band 2.
        boolean loJoin = loKind >= 8;
        boolean hiJoin = hiKind >= 8;
        int loBand = loJoin || loKind == 4 ? 1 : loKind & 3;
        int hiBand = hiJoin || hiKind == 4 ? 1 : hiKind & 3;
        for (int end = 0; end < 2; end++) {
            int kind = end == 0 ? loKind : hiKind;
            // Kinds 4..7 put a fitting on the cell corner at this end.
            if (kind >= 4 && kind < 8) {
                fittings.add(StarwireRail.vertex(index, end));
            }
            if (kind == 4) {
                int v = StarwireRail.vertex(index, end);
                // Records, as a bit on that corner, the direction pointing out through this end:
                // backward along forward for the low end, forward for the high end.
                through[v] |= 1 << (end == 0 ? forward.getOpposite() : forward).ordinal();
            }
        }
        // The rail spans the whole edge; elbows and insets adjust from these bounds.
        int crossA = 0;
        int crossB = SIZE;
        sourceRail = state;
        // Band 2 passes a then b to elbow, and band 3 swaps the two, which mirrors the turn.
        if (loBand >= 2) {
            elbow(loBand == 2 ? a : b, loBand == 2 ? b : a, forward, false,
                    ((EdgeStrip) state.getBlock()).smooth());
        }
        if (hiBand >= 2) {
            elbow(hiBand == 2 ? a : b, hiBand == 2 ? b : a, forward, true,
                    ((EdgeStrip) state.getBlock()).smooth());
        }
        // Smooth rail: a solid 70 by 70 band-1 core, then L-shaped band-2 and band-3 strips on its
        // two faces turned into the cell, at a = 70 and b = 70.
        if (((EdgeStrip) state.getBlock()).smooth()) {
            box(a, b, forward, 0, 70, 0, 70, crossA, crossB, 1);
            // Seam bits from every other rail of the same ink in the cell; localEnd reads them to
            // decide whether an end stands alone and needs its inset.
            long neighbors = 0;
            for (var other : rails) {
                if (other != state && other.getBlock() instanceof EdgeStrip stripBlock
                        && stripBlock.ink() == ((EdgeStrip) state.getBlock()).ink()) {
                    neighbors |= StarwireAssembly.seam(
                            other.getValue(EdgeStrip.EDGE));
                }
            }
            for (int band = 2; band <= 3; band++) {
                // Band 2 spans 11..59 across and 65..70 deep, and band 3 spans 19..51 across and
                // 68..70 deep, so band 3 sits narrower and higher inside band 2.
                int lower = band == 2 ? 11 : 19;
                int upper = band == 2 ? 59 : 51;
                int top = band == 2 ? 65 : 68;
                // Ends without a continuation pull the strips back by their own lower value: 11
                // units for band 2, 19 for band 3.
                int near = (loBand == 0 || StarwireRail.localEnd(index, 0, neighbors))
                        ? lower : 0;
                int far = (hiBand == 0 || StarwireRail.localEnd(index, 1, neighbors))
                        ? lower : 0;
                box(a, b, forward, top, 70, lower, upper, crossA + near, crossB - far, band);
                box(a, b, forward, lower, upper, top, 70, crossA + near, crossB - far, band);
            }
        } else {
            // Plain rail: a stepped band-1 body, made of a 56-unit square and two narrowing lips
            // on each inner face, with band 2 and band 3 laid over it. exterior lets the higher
            // band win where they overlap.
            box(a, b, forward, 0, 56, 0, 56, crossA, crossB, 1);
            box(a, b, forward, 0, 30, 56, 64, crossA, crossB, 1);
            box(a, b, forward, 56, 64, 0, 30, crossA, crossB, 1);
            box(a, b, forward, 0, 20, 64, 70, crossA, crossB, 1);
            box(a, b, forward, 64, 70, 0, 20, crossA, crossB, 1);
            // A band-0 end stops the coloured bands 6 units short, leaving the band-1 body bare as
            // an end cap.
            int near = loBand == 0 ? 6 : 0;
            int far = hiBand == 0 ? 6 : 0;
            box(a, b, forward, 6, 30, 56, 64, crossA + near, crossB - far, 2);
            box(a, b, forward, 56, 64, 6, 30, crossA + near, crossB - far, 2);
            box(a, b, forward, 6, 56, 6, 56, crossA + near, crossB - far, 3);
        }
    }

    /**
     * Rail cross-section bands as {u0, u1, v0, v1, material}; the plain rail
     * first, the smooth rail second.
     */
    private static final int[][][] ELBOW_BANDS = {
            {{0, 6, 0, 70, 1}, {6, 20, 0, 6, 1}, {6, 20, 6, 56, 3},
                    {6, 20, 56, 64, 2}, {6, 20, 64, 70, 1},
                    {20, 30, 0, 6, 1}, {20, 30, 6, 56, 3},
                    {20, 30, 56, 64, 2}, {30, 56, 0, 6, 1},
                    {30, 56, 6, 56, 3}, {56, 64, 0, 6, 1},
                    {56, 64, 6, 30, 2}, {64, 70, 0, 20, 1}},
            {{0, 11, 0, 70, 1}, {11, 19, 0, 65, 1}, {11, 19, 65, 70, 2},
                    {19, 51, 0, 65, 1}, {19, 51, 65, 68, 2},
                    {19, 51, 68, 70, 3}, {51, 59, 0, 65, 1},
                    {51, 59, 65, 70, 2},
                    {59, 65, 0, 70, 1}, {65, 68, 0, 11, 1},
                    {65, 68, 11, 59, 2}, {65, 68, 59, 70, 1},
                    {68, 70, 0, 11, 1}, {68, 70, 11, 19, 2},
                    {68, 70, 19, 51, 3}, {68, 70, 51, 59, 2},
                    {68, 70, 59, 70, 1}}
    };

    /** Turns a rail end around the corner onto the neighbouring face. */
    private void elbow(Direction off, Direction high, Direction forward,
                       boolean hiTip, boolean smooth) {
        // Each cross-section cell of ELBOW_BANDS becomes two boxes past the rail end. Together
        // they fill exactly the points where the larger of the high-side and forward distances
        // lies in d0..d1, so the layer turns the corner at a constant depth.
        for (int[] band : ELBOW_BANDS[smooth ? 1 : 0]) {
            int p0 = band[0], p1 = band[1];
            int d0 = band[2], d1 = band[3];
            int material = band[4];
            // For a low tip the same pair mirrors to forward -d1..0 and -d1..-d0.
            box(off, high, forward, p0, p1, d0, d1,
                    hiTip ? SIZE : -d1, hiTip ? SIZE + d1 : 0, material);
            // Example: band {6, 20, 56, 64, 2} at a high tip gives 6..20 by 56..64 by 320..384,
            // plus 6..20 by 0..56 by 376..384.
            if (d0 > 0) {
                box(off, high, forward, p0, p1, 0, d0,
                        hiTip ? SIZE + d0 : -d1, hiTip ? SIZE + d1 : -d0, material);
            }
        }
    }

    /** Half-widths of the three inlay bands. */
    private static final int[] WIDTH = {60, 47, 32};
    /** Band heights of the plain inlay profile. */
    private static final int[] LEVEL = {0, 25, 34, 50};

    private void addLane(StarwireLane lane) {
        // Lanes take their palette from their own material state.
        var straight = (StarwirePiece) lane.material().getBlock();
        palette = straight.ink().ordinal() * 2
                + (lane.material().getValue(StarwirePiece.LIT) ? 0 : 1);
        // trace reports each straight run with its extent lo..hi along the lane and its two end
        // profiles. Equal profiles become stacked boxes, while unequal ones are swept.
        StarwireLead.trace(lane, (along, lo, hi, a, b) -> {
            var label = EdgeStrip.axis(lane.normal(), along);
            if (!a.equals(b)) {
                // The profile changes along this segment: sweep it.
                leadSweep(lane.normal(), label, along, lo, hi, a, b);
                return;
            }
            var p = a;
            box(lane.normal(), label, along, p.base(), p.wallH(),
                    p.wallL(), p.wallR(), lo, hi, 1);
            // A band is drawn only when it rises above the band below it; a profile with copperH
            // equal to wallH has no copper box.
            if (p.copperH() > p.wallH()) {
                box(lane.normal(), label, along, p.wallH(), p.copperH(),
                        p.copperL(), p.copperR(), lo, hi, 2);
            }
            if (p.lightH() > p.copperH()) {
                box(lane.normal(), label, along, p.copperH(), p.lightH(),
                        p.lightL(), p.lightR(), lo, hi, 3);
            }
        });
        // Folds need a route. Low and high ends fold along the lane direction, left and right
        // across it, each only when present.
        if (lane.route() != null) {
            fold(lane, lane.along().getOpposite(), lane.route().low());
            fold(lane, lane.along(), lane.route().high());
            var sideFacing = EdgeStrip.axis(lane.normal(), lane.along());
            if (lane.route().left() != null) {
                fold(lane, sideFacing.getOpposite(), lane.route().left().bend());
            }
            if (lane.route().right() != null) {
                fold(lane, sideFacing, lane.route().right().bend());
            }
        }
    }

    /** Folds a lane end over the cell edge; fold 3 turns it onto the far face. */
    private void fold(StarwireLane lane, Direction out, StarwireLead.End end) {
        if (end.fold() == 0) {
            return;
        }
        var l = end.section();
        var n = lane.normal();
        var label = EdgeStrip.axis(n, out);
        // Index b pairs the across range of band b with the height range y[b]..y[b+1], for wall,
        // copper and light in turn.
        int[] lo = {l.wallL(), l.copperL(), l.lightL()};
        int[] hi = {l.wallR(), l.copperR(), l.lightR()};
        int[] y = {l.base(), l.wallH(), l.copperH(), l.lightH()};
        for (int b = 0; b < 3; b++) {
            int d0 = y[b], d1 = y[b + 1];
            // Empty height ranges are skipped, so a collapsed band adds nothing.
            if (d1 <= d0) {
                continue;
            }
            // Fold 3 stands the band up as a full-height layer d0..d1 in from the out face; copper
            // at 25..34 lies at 286..295.
            if (end.fold() == 3) {
                box(n, out, label, 0, SIZE, SIZE - d1, SIZE - d0,
                        lo[b], hi[b], b + 1);
            } else {
                // Other folds bend the band past the edge the way elbow does: the layer runs d1
                // out, and the 0..d0 part is filled at d0..d1.
                box(n, out, label, d0, d1, SIZE, SIZE + d1, lo[b], hi[b], b + 1);
                if (d0 > 0) {
                    box(n, out, label, 0, d0, SIZE + d0, SIZE + d1, lo[b], hi[b], b + 1);
                }
            }
        }
    }

    /**
     * Sweeps a lane between two profiles as one quad per perimeter segment,
     * added to the bend quads.
     */
    private void leadSweep(Direction n, Direction label, Direction along, int lo, int hi,
                           StarwireLead.Profile a, StarwireLead.Profile b) {
        // Both outlines have twelve points in the same order, so point i of one profile always
        // joins point i of the other.
        int[][] from = perimeter(a);
        int[][] to = perimeter(b);
        // Paint of each outline edge i to i+1: edges 0-2 wall, 3-4 copper, 5-7 light, 8-9 copper,
        // 10-11 wall.
        int[] band = {1, 1, 1, 2, 2, 3, 3, 3, 2, 2, 1, 1};
        // x is the across axis, y the height axis (mirrored when the normal is negative), and z
        // the lane axis.
        int x = label.getAxis().ordinal();
        int y = n.getAxis().ordinal();
        int z = along.getAxis().ordinal();
        boolean pos = n.getAxisDirection() == Direction.AxisDirection.POSITIVE;
        // Winding and normal flip with the handedness of the axis frame.
        boolean flip = (x + 1) % 3 != y == pos;
        for (int i = 0; i < band.length; i++) {
            int j = (i + 1) % band.length;
            float[][] rect = new float[4][3];
            // Corners 0 and 1 are edge i..j of the start profile at lo; corners 2 and 3 are edge
            // j..i of the end profile at hi.
            for (int k = 0; k < 4; k++) {
                int[][] corners = k < 2 ? from : to;
                int[] c = corners[k == 0 || k == 3 ? i : j];
                rect[k][x] = c[0] / 320f;
                rect[k][y] = (pos ? c[1] : SIZE - c[1]) / 320f;
                rect[k][z] = (k < 2 ? lo : hi) / 320f;
            }
            // Normal from the diagonals of the quad.
            float ax = rect[2][0] - rect[0][0];
            float ay = rect[2][1] - rect[0][1];
            float az = rect[2][2] - rect[0][2];
            float bx = rect[3][0] - rect[1][0];
            float by = rect[3][1] - rect[1][1];
            float bz = rect[3][2] - rect[1][2];
            float nx = ay * bz - az * by;
            float ny = az * bx - ax * bz;
            float nz = ax * by - ay * bx;
            float len = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
            // An edge of zero length in both profiles, such as a collapsed band, gives parallel
            // diagonals and is dropped.
            if (len < 1e-8f) {
                continue;
            }
            if (flip) {
                // A negative length flips the normal, and the vertex order below reverses to 0, 3,
                // 2, 1 to match.
                len = -len;
            }
            // u is 0 or 0.125 across the quad, and v runs from 0 to the run length in blocks.
            int paint = palette * 3 + band[i];
            for (int k = 0; k < 4; k++) {
                int rk = flip ? (4 - k) % 4 : k;
                var r = rect[rk];
                bends.add(new Vertex(r[0], r[1], r[2],
                        rk == 0 || rk == 3 ? 0 : 0.125f,
                        rk < 2 ? 0 : (hi - lo) / 320f, paint,
                        nx / len, ny / len, nz / len));
            }
        }
    }

    /** Outline of a lane profile as {across, height} points. */
    private static int[][] perimeter(StarwireLead.Profile p) {
        // Walks the stepped outline from the bottom left, up the right side through each band,
        // across the top, and back down the left side.
        return new int[][] {
                {p.wallL(), p.base()}, {p.wallR(), p.base()},
                {p.wallR(), p.wallH()}, {p.copperR(), p.wallH()},
                {p.copperR(), p.copperH()}, {p.lightR(), p.copperH()},
                {p.lightR(), p.lightH()}, {p.lightL(), p.lightH()},
                {p.lightL(), p.copperH()}, {p.copperL(), p.copperH()},
                {p.copperL(), p.wallH()}, {p.wallL(), p.wallH()}
        };
    }

    /**
     * Draws the three bands of a face inlay: a centre square per band and an arm per open port.
     * Each arm is shortened where it meets another inlay or a rail, and folded at its far end
     * according to the port kind.
     */
    private void inlay(BlockState state, boolean paired, List<BlockState> rails) {
        var normal = StellarInlay.normal(state);
        var sides = StellarInlay.sides(state);
        for (int band = 0; band < 3; band++) {
            boolean smooth = ((StellarInlay) state.getBlock()).smooth();
            int half = WIDTH[band];
            // Smooth inlays stack 0..50, 45..50 and 46..50, while plain ones use LEVEL: 0..25,
            // 25..34 and 34..50. The half-widths 60, 47 and 32 narrow each band in turn.
            int lo = smooth ? (band == 0 ? 0 : 44 + band) : LEVEL[band];
            int hi = smooth ? 50 : LEVEL[band + 1];
            // With another inlay on the same face only the base band of the
            // centre is drawn.
            if (!paired || band == 0) {
                box(normal, sides[0], sides[2], lo, hi,
                        SIZE / 2 - half, SIZE / 2 + half,
                        SIZE / 2 - half, SIZE / 2 + half, band + 1);
            }
            for (int k = 0; k < 4; k++) {
                int kind = StellarInlay.port(state, k);
                if (kind == 0) {
                    continue;
                }
                var away = sides[k];
                var label = EdgeStrip.axis(normal, away);
                // Shorten the arm where it meets a matching inlay or a rail.
                int length = SIZE;
                // A same-ink inlay on the face the arm runs into, with a port pointing back at
                // this face, stops the arm lo short of the far side, where that inlay's own arm
                // passes.
                for (var wafer : rails) {
                    if (wafer.getBlock() instanceof StellarInlay other
                            && other.ink() == ((StellarInlay) state.getBlock()).ink()
                            && StellarInlay.normal(wafer) == away.getOpposite()) {
                        var wings = StellarInlay.sides(wafer);
                        for (int i = 0; i < 4; i++) {
                            if (wings[i] == normal.getOpposite()
                                    && StellarInlay.port(wafer, i) != 0) {
                                length = SIZE - lo;
                            }
                        }
                    }
                }
                // A rail along the edge between this face and the arm's side overrides the check
                // above. The arm stops at the rail's inner surface (264 for a plain rail, 250 for
                // a smooth one), and kind 1 cancels any fold.
                for (var rail : rails) {
                    if (rail.getBlock() instanceof EdgeStrip rim
                            && EdgeStrip.hasSide(rail, normal.getOpposite())
                            && EdgeStrip.hasSide(rail, away)) {
                        length = SIZE - (rim.smooth() ? 70 : 56);
                        kind = 1;
                        break;
                    }
                }
                // When paired, arms start at the centre line, because the centre square above
                // holds only the base band.
                box(normal, away, label, lo, hi,
                        paired ? SIZE / 2 : SIZE / 2 + half, length,
                        SIZE / 2 - half, SIZE / 2 + half, band + 1);
                // Kind 3 turns the band into a full-height layer just inside the far face; kind 2
                // bends it past the edge with the same two-box elbow the rails use.
                if (kind == 3) {
                    box(normal, away, label, 0, SIZE, SIZE - hi, SIZE - lo,
                            SIZE / 2 - half, SIZE / 2 + half, band + 1);
                }
                if (kind == 2) {
                    box(normal, away, label, lo, hi, SIZE, SIZE + hi,
                            SIZE / 2 - half, SIZE / 2 + half, band + 1);
                    if (lo > 0) {
                        box(normal, away, label, 0, lo, SIZE + lo, SIZE + hi,
                                SIZE / 2 - half, SIZE / 2 + half, band + 1);
                    }
                }
            }
        }
    }

    /**
     * Clips the boxes added for {@code state} since {@code first} at each trim
     * edge (descending steps count as trims), then drops empty boxes.
     */
    private void trimReturn(BlockState state, int first, StarwireMount mount,
                            List<StarwireSteps.Step> steps,
                            List<StarwireSteps.Trim> trims) {
        // Falling steps act as trims on their edge; the combined list is rebuilt for each piece.
        var all = new ArrayList<StarwireSteps.Trim>(trims);
        for (var step : steps) {
            if (step.rise() < 0) {
                all.add(new StarwireSteps.Trim(step.state(), step.arm(), step.edge()));
            }
        }
        for (var trim : all) {
            // Matches trims by block and face, not by exact state.
            if (trim.state().getBlock() == state.getBlock()
                    && StellarInlay.normal(trim.state()) == StellarInlay.normal(state)) {
                int axis = trim.arm().getAxis().ordinal();
                boolean hi = trim.arm().getAxisDirection()
                        == Direction.AxisDirection.POSITIVE;
                for (int i = first; i < boxes.size(); i++) {
                    var box = boxes.get(i);
                    // band is 0..2, taken from the packed material, and lo is that band's top
                    // height: 50 for smooth inlays, LEVEL[band + 1] for plain ones. Higher bands
                    // therefore reach further past the trim edge.
                    int band = (box.material - 1) % 3;
                    int lo = ((StellarInlay) state.getBlock()).smooth() ? 50 : LEVEL[band + 1];
                    // Example with an identity unfit: edge 200, plain band 0 and a positive arm
                    // give 225/320, so hi is clamped to 225, and band 2 would allow 250. A
                    // negative arm gives 320 - 200 - 25 = 95 and raises lo instead.
                    double physical = hi
                            ? (trim.edge() + lo) / 320.0
                            : (320 - trim.edge() - lo) / 320.0;
                    // The limit goes through unfit because box coordinates are held in unfitted
                    // space.
                    int limit = Math.round(mount.unfit(axis, physical) * 320f);
                    if (hi) {
                        box.hi[axis] = Math.min(box.hi[axis], limit);
                    } else {
                        box.lo[axis] = Math.max(box.lo[axis], limit);
                    }
                }
            }
        }
        // Clipping can leave boxes flat or inverted; those are removed, but only within this
        // piece's range.
        boxes.subList(first, boxes.size()).removeIf(b -> b.lo[0] >= b.hi[0]
                || b.lo[1] >= b.hi[1] || b.lo[2] >= b.hi[2]);
    }

    /** Whether a face point lies within 70 units of the cell side {@code arm}. */
    private static boolean insideRail(Direction arm, int n, int plane, int u, int uMid, int vMid) {
        // The coordinate on arm's axis comes from the face plane when arm lies on the normal's
        // axis, and otherwise from the matching midpoint. For example, arm EAST with that
        // coordinate at 300 lies in 250..320 and counts.
        int along = arm.getAxis().ordinal() == n ? plane
                : arm.getAxis().ordinal() == u ? uMid : vMid;
        return arm.getAxisDirection() == Direction.AxisDirection.NEGATIVE
                ? along >= 0 && along <= 70
                : along <= SIZE && along >= SIZE - 70;
    }

    /** Per corner vertex: directions of through rails, a bit per direction. */
    private final int[] through = new int[8];
    /** Corner vertices that carry a rail fitting. */
    private final Set<Integer> fittings = new TreeSet<>();

    /** Material of a rail cross-section cell, 0 outside the section. */
    private static int section(int major, int key, boolean smooth) {
        // Material at a point of the rail cross-section, where major is the larger and key the
        // smaller distance from the rail's corner; callers keep both below 70. Plain examples:
        // (60, 10) and (60, 25) are band 2, and (66, 25) is outside and gives 0. A smooth section
        // has no empty cell, because everything else there is band 1.
        if (smooth) {
            if (major >= 68 && key >= 19 && key < 51) {
                return 3;
            }
            if (major >= 65 && key >= 11 && key < 59) {
                return 2;
            }
            return 1;
        }
        if (major < 56) {
            return key >= 6 ? 3 : 1;
        }
        if (major < 64 && key < 30) {
            return key >= 6 ? 2 : 1;
        }
        return key < 20 ? 1 : 0;
    }

    /**
     * For each wall axis flagged in ridges, walks the cross-section grid on the other two axes. It
     * emits a side quad on every edge between a painted cell and an empty or out-of-range one, and
     * bendSide extrudes that edge along the wall axis.
     */
    private void outwardBend(Join join, int corner, int[] cuts) {
        for (int wall = 0; wall < 3; wall++) {
            if ((join.ridges & 1 << wall) == 0) {
                continue;
            }
            int ua = (wall + 1) % 3;
            int vb = (wall + 2) % 3;
            for (int i = 0; i < cuts.length - 1; i++) {
                for (int j = 0; j < cuts.length - 1; j++) {
                    int u0 = cuts[i], u1 = cuts[i + 1];
                    int v0 = cuts[j], v1 = cuts[j + 1];
                    // Emit a side wherever a painted cell borders an empty one.
                    int paint = railPixel(u0, v0, join.smooth);
                    if (paint == 0) {
                        continue;
                    }
                    // Each neighbour is sampled just outside this cell: u0 - 1 on the left, u1 on
                    // the right, v0 - 1 below, v1 above. The endpoint order passed for each side
                    // sets that side's winding.
                    if (railPixel(u0 - 1, v0, join.smooth) == 0) {
                        bendSide(join, corner, wall, ua, vb, u0, v0, u0, v1, paint);
                    }
                    if (railPixel(u1, v0, join.smooth) == 0) {
                        bendSide(join, corner, wall, ua, vb, u1, v1, u1, v0, paint);
                    }
                    if (railPixel(u0, v0 - 1, join.smooth) == 0) {
                        bendSide(join, corner, wall, ua, vb, u1, v0, u0, v0, paint);
                    }
                    if (railPixel(u0, v1, join.smooth) == 0) {
                        bendSide(join, corner, wall, ua, vb, u0, v1, u1, v1, paint);
                    }
                }
            }
        }
    }

    /**
     * Symmetric in u and v because section takes the larger and smaller of the two. Anything
     * outside 0..69 is empty, which closes the outline at the section's edge.
     */
    private static int railPixel(int u, int v, boolean smooth) {
        if (u < 0 || v < 0 || u >= 70 || v >= 70) {
            return 0;
        }
        return section(Math.max(u, v), Math.min(u, v), smooth);
    }

    /**
     * Builds a quad from the edge (ua0, vb0)-(ua1, vb1) at wall depth 0 to the same edge at a
     * greater depth. That depth is the smaller of the coordinates on ridged axes, with 70 standing
     * in for an axis without a ridge. The quad is then mirrored into the corner's octant in block
     * units.
     */
    private void bendSide(Join join, int corner, int wall, int ua, int vb,
                          int ua0, int vb0, int ua1, int vb1, int paint) {
        float[][] rect = new float[4][3];
        for (int rk = 0; rk < 4; rk++) {
            // Corners 1 and 2 take the second endpoint and corners 0 and 3 the first; corners 0
            // and 1 sit at depth 0.
            int i = rk == 1 || rk == 2 ? ua1 : ua0;
            int j = rk == 1 || rk == 2 ? vb1 : vb0;
            int depth = rk < 2 ? 0
                    : Math.min((join.ridges & 1 << ua) != 0 ? i : 70,
                    (join.ridges & 1 << vb) != 0 ? j : 70);
            var q = rect[rk];
            q[wall] = depth;
            q[ua] = i;
            q[vb] = j;
            for (int n = 0; n < 3; n++) {
                // Converts to block units: the joint corner's coordinate plus the offset, with the
                // offset negated on axes where the octant bit is clear. For example, vertex bit 1,
                // octant bit 0 and offset 70 give 1 - 70/320.
                q[n] = (join.vertex >> n & 1) + ((corner & 1 << n) != 0 ? 1 : -1) * q[n] / SIZE;
            }
        }
        cornerQuad(join, corner, ua, vb, paint, rect[0], rect[1], rect[2], rect[3]);
    }

    /** Adds a quad; winding is reversed for octants with an odd bit count. */
    private void cornerQuad(Join join, int corner, int ua, int vb, int paint,
                            float[] a0, float[] a1, float[] b1, float[] b0) {
        // Normal from the cross product of the two diagonals; degenerate quads are skipped.
        float ax = b1[0] - a0[0], ay = b1[1] - a0[1], az = b1[2] - a0[2];
        float bx = b0[0] - a1[0], by = b0[1] - a1[1], bz = b0[2] - a1[2];
        float nx = ay * bz - az * by, ny = az * bx - ax * bz, nz = ax * by - ay * bx;
        float len = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
        if (len < 1e-10f) {
            return;
        }
        // Mirroring an odd number of axes reverses handedness, so those octants reverse both the
        // vertex order and the normal.
        boolean flip = (Integer.bitCount(corner) & 1) != 0;
        float sign = flip ? -1 / len : 1 / len;
        for (var q : flip ? new float[][]{a0, b0, b1, a1} : new float[][]{a0, a1, b1, b0}) {
            // Positions are already in block units here, so the texture coordinates 0.25 + q*0.125
            // change by 0.125 per block.
            bends.add(new Vertex(q[0], q[1], q[2],
                    0.25f + q[ua] * 0.125f,
                    0.25f + q[vb] * 0.125f,
                    join.palette * 3 + paint, nx * sign, ny * sign, nz * sign));
        }
    }

    /** A rail corner joint at a cell vertex, drawn in the selected octants. */
    public record Join(int vertex, int octants, int palette, boolean smooth,
                       int outside, int ridges, int cappedAxis, int ownerRail,
                       boolean framed) {

        /**
         * Unframed joint.
         */
        Join(int vertex, int octants, int palette, boolean smooth, int outside,
             int ridges, int cappedAxis, int ownerRail) {
            this(vertex, octants, palette, smooth, outside, ridges, cappedAxis,
                    ownerRail, false);
        }

        /**
         * Joint with no ridges, cappedAxis 0 and ownerRail -1.
         */
        Join(int vertex, int octants, int palette, boolean smooth, int outside) {
            this(vertex, octants, palette, smooth, outside, 0, 0, -1);
        }
    }

    private void mitre(Join join) {
        // Cuts of the section chosen by the joint's smoothness, so every box below has a single
        // material.
        int[] span = join.smooth ? new int[]{0, 11, 19, 51, 59, 65, 68, 70}
                : new int[]{0, 6, 20, 30, 56, 64, 70};
        // The joint's corner in 1/320 units, from its three low bits: vertex 5 gives (320, 0,
        // 320).
        int[] vertex = {SIZE * (join.vertex & 1),
                SIZE * (join.vertex >> 1 & 1), SIZE * (join.vertex >> 2 & 1)};
        for (int octant = 0; octant < 8; octant++) {
            if ((join.octants & 1 << octant) == 0) {
                continue;
            }
            // With no outside octant but with ridges, the octant gets outward bend quads. With an
            // outside octant it gets a FaceBend, plus a ridge extension when ridges shares a bit
            // with octant ^ outside. Only the remaining case adds boxes.
            if (join.outside < 0 && join.ridges != 0) {
                outwardBend(join, octant, span);
                continue;
            }
            if (join.outside >= 0) {
                var bend = new FaceBend(join, octant);
                bend.append(bends);
                if ((join.ridges & (octant ^ join.outside)) != 0) {
                    bend.extendRidge(bends);
                }
                continue;
            }
            // Plain corner: fill the octant with boxes, merging runs along z.
            for (int i = 0; i < span.length - 1; i++) {
                for (int j = 0; j < span.length - 1; j++) {
                    for (int k = 0; k < span.length - 1; ) {
                        // Runs of equal material along the third axis merge into one box, and k
                        // jumps to the end of the run.
                        int material = material(span[i], span[j], span[k], join.smooth);
                        int end = k + 1;
                        while (end < span.length - 1
                                && material(span[i], span[j], span[end], join.smooth) == material) {
                            end++;
                        }
                        if (material != 0) {
                            int[] lo = {span[i], span[j], span[k]};
                            int[] hi = {span[i + 1], span[j + 1], span[end]};
                            // Mirrors the local range into the octant: a set bit places it at
                            // vertex + a..b, otherwise at vertex - b..-a. With vertex 320 and a
                            // set bit, 0..70 becomes 320..390, outside the cell.
                            for (int axis = 0; axis < 3; axis++) {
                                int a = lo[axis], b = hi[axis];
                                boolean positive = (octant & 1 << axis) != 0;
                                lo[axis] = vertex[axis] + (positive ? a : -b);
                                hi[axis] = vertex[axis] + (positive ? b : -a);
                            }
                            boxes.add(new Box(lo, hi, join.palette * 3 + material, null));
                        }
                        k = end;
                    }
                }
            }
        }
    }

    /** Quads of a joint bend in one octant, in a frame rotated onto axis w. */
    static final class FaceBend {

        private final Join join;
        private final int octant;
        private final int w;
        private final int a;
        private final int b;
        private final int[] origin;

        private record Point(int w, int a, int b) {

        }

        /**
         * Union of the plain and smooth section cuts, so the faces of either section fall on these
         * planes.
         */
        private static final int[] CUTS = {0, 6, 11, 19, 20, 30, 51, 56,
                59, 64, 65, 68, 70};

        FaceBend(Join join, int octant) {
            this.join = join;
            this.octant = octant;
            // Axis on which this octant differs from the outside octant, the lowest such axis if
            // several differ; a and b are the other two in cyclic order.
            w = Integer.numberOfTrailingZeros(octant ^ join.outside);
            a = (w + 1) % 3;
            b = (w + 2) % 3;
            // The joint's corner in 1/320 units; vertex 3 gives (320, 320, 0).
            origin = new int[]{(join.vertex & 1) * SIZE,
                    (join.vertex >> 1 & 1) * SIZE, (join.vertex >> 2 & 1) * SIZE};
        }

        private int sign(int axis) {
            // Direction in which a local axis grows: -1 where the octant bit is clear.
            return (octant & 1 << axis) == 0 ? -1 : 1;
        }

        private int paint(int i, int j) {
            // Same test as railPixel, using the joint's smoothness.
            return i < 0 || j < 0 || i >= 70 || j >= 70
                    ? 0 : section(Math.max(i, j), Math.min(i, j), join.smooth);
        }

        private float[] position(Point point) {
            // Maps a local point to absolute 1/320 units by stepping from the corner along each
            // axis by that axis's sign.
            var p = new float[]{origin[0], origin[1], origin[2]};
            p[w] += sign(w) * point.w;
            p[a] += sign(a) * point.a;
            p[b] += sign(b) * point.b;
            return p;
        }

        /**
         * The normal is given in the local frame and mirrored per axis. The winding reverses when
         * the diagonal cross product points against that normal, so callers need not order corners
         * for each octant.
         */
        private void quad(List<Vertex> vertices, int material, int nw, int na,
                          int nb, Point a0, Point a1, Point b1, Point b0) {
            var p = new float[][]{position(a0), position(a1), position(b1), position(b0)};
            var normal = new float[3];
            normal[w] = sign(w) * nw;
            normal[a] = sign(a) * na;
            normal[b] = sign(b) * nb;
            float length = (float) Math.sqrt(nw * nw + na * na + nb * nb);
            for (int i = 0; i < 3; i++) {
                normal[i] /= length;
            }
            float ux = p[2][0] - p[0][0], uy = p[2][1] - p[0][1], uz = p[2][2] - p[0][2];
            float vx = p[3][0] - p[1][0], vy = p[3][1] - p[1][1], vz = p[3][2] - p[1][2];
            boolean reverse = (uy * vz - uz * vy) * normal[0]
                    + (uz * vx - ux * vz) * normal[1]
                    + (ux * vy - uy * vx) * normal[2] < 0;
            // UV from the two axes that lie in the face.
            int uAxis = Math.abs(normal[w]) > 0.5 ? a : w;
            int vAxis = uAxis == w ? (na == 0 ? a : b) : b;
            for (int i = 0; i < 4; i++) {
                float[] q = p[reverse ? (4 - i) % 4 : i];
                vertices.add(new Vertex(q[0] / SIZE, q[1] / SIZE, q[2] / SIZE,
                        (Math.abs(q[uAxis] - origin[uAxis]) + 96f) / SIZE,
                        (Math.abs(q[vAxis] - origin[vAxis]) + 96f) / SIZE,
                        join.palette * 3 + material, normal[0], normal[1], normal[2]));
            }
        }

        /**
         * Band pattern across a rail's end face. Plain ends give band 1 below 6 and from 64 up,
         * band 3 from 11 to 50, and band 2 in between; smooth ends use 11, 19 and 59 instead. For
         * example, plain along 8 gives band 2.
         */
        private int endPaint(int along) {
            int edge = join.smooth ? 11 : 6;
            int zone = join.smooth ? 19 : 11;
            int top = join.smooth ? 59 : 64;
            return along < edge || along >= top ? 1
                    : along >= zone && along < 51 ? 3 : 2;
        }

        /**
         * b0 receives the side, ±1, and is used as the w part of the normal, so the face looks
         * along ±w. Framed faces fill the diagonal band a + b in a0..a1 with one quad; unframed
         * ones fill the ring max(a, b) in a0..a1 with two quads meeting on the diagonal.
         */
        private void widthFace(List<Vertex> vertices, int material, int w0,
                               int a0, int a1, int b0) {
            if (join.framed) {
                quad(vertices, material, b0, 0, 0, new Point(w0, a0, 0),
                        new Point(w0, a1, 0), new Point(w0, 0, a1), new Point(w0, 0, a0));
            } else {
                quad(vertices, material, b0, 0, 0, new Point(w0, a0, 0),
                        new Point(w0, a1, 0), new Point(w0, a1, a1), new Point(w0, a0, a0));
                quad(vertices, material, b0, 0, 0, new Point(w0, a0, a0),
                        new Point(w0, a1, a1), new Point(w0, 0, a1), new Point(w0, 0, a0));
            }
        }

        /**
         * A framed joint capped on its own ridge axis gets closedEnd instead. Otherwise, at each
         * cut plane along w, it adds end faces where the section starts or stops and the outer
         * skin at that depth. It then adds the cross-section bands on the a = 0 and b = 0 walls.
         */
        void append(List<Vertex> vertices) {
            if (join.framed) {
                int axis = 1 << w;
                if (join.cappedAxis == axis && (join.ridges & axis) != 0) {
                    closedEnd(vertices);
                    return;
                }
            }
            // plane runs over every cut, 0 and 70 included, so the outer boundaries get faces too.
            for (int w0 = 0; w0 < CUTS.length; w0++) {
                int plane = CUTS[w0];
                for (int side : new int[]{-1, 1}) {
                    // Neighbouring cuts with equal material along a merge into one face.
                    for (int a0 = 0; a0 < CUTS.length - 1; ) {
                        int material = capMaterial(plane, CUTS[a0], side);
                        int a1 = a0 + 1;
                        while (a1 < CUTS.length - 1
                                && capMaterial(plane, CUTS[a1], side) == material) {
                            a1++;
                        }
                        if (material != 0) {
                            widthFace(vertices, material, plane, CUTS[a0], CUTS[a1], side);
                        }
                        a0 = a1;
                    }
                }
                for (int a0 = 0; a0 < CUTS.length - 1; ) {
                    int material = slopeMaterial(CUTS[a0], plane);
                    int a1 = a0 + 1;
                    while (a1 < CUTS.length - 1
                            && slopeMaterial(CUTS[a1], plane) == material) {
                        a1++;
                    }
                    if (material != 0) {
                        int u0 = CUTS[a0], u1 = CUTS[a1];
                        if (join.framed) {
                            quad(vertices, material, 0, 1, 1, new Point(u0, plane, 0),
                                    new Point(u1, plane, 0), new Point(u1, 0, plane),
                                    new Point(u0, 0, plane));
                        } else {
                            quad(vertices, material, 0, 1, 0, new Point(u0, plane, 0),
                                    new Point(u1, plane, 0), new Point(u1, plane, plane),
                                    new Point(u0, plane, plane));
                            quad(vertices, material, 0, 0, 1, new Point(u0, plane, plane),
                                    new Point(u1, plane, plane), new Point(u1, 0, plane),
                                    new Point(u0, 0, plane));
                        }
                    }
                    a0 = a1;
                }
            }
            // The section pattern is laid along w on the a = 0 and b = 0 planes, facing -a and -b.
            for (var band : ELBOW_BANDS[join.smooth ? 1 : 0]) {
                int w0 = band[0], w1 = band[1], d0 = band[2], d1 = band[3];
                int material = band[4];
                quad(vertices, material, 0, -1, 0, new Point(w0, 0, d0),
                        new Point(w1, 0, d0), new Point(w1, 0, d1), new Point(w0, 0, d1));
                quad(vertices, material, 0, 0, -1, new Point(w0, d0, 0),
                        new Point(w1, d0, 0), new Point(w1, d1, 0), new Point(w0, d1, 0));
            }
        }

        /**
         * A face on plane exists where the section is painted on its inner side and empty on its
         * outer one; side +1 looks toward larger w. At plane 0 the end-face pattern replaces the
         * inner paint, and a ridged w axis leaves plane 70 open for the ridge. Plain example:
         * plane 56, along 40, side +1 gives section(55, 40) = 3 inside and 0 outside, so material
         * 3.
         */
        private int capMaterial(int plane, int along, int side) {
            if (plane == 70 && (join.ridges & 1 << w) != 0) {
                return 0;
            }
            int inner = paint(plane + (side > 0 ? -1 : 0), along);
            if (inner == 0) {
                return 0;
            }
            return paint(plane + (side < 0 ? -1 : 0), along) == 0
                    ? (plane == 0 ? endPaint(along) : inner) : 0;
        }

        private int slopeMaterial(int u, int v0) {
            // Painted just below v0 and empty at v0: the section's outer surface at that depth.
            return paint(u, v0) == 0 ? paint(u, v0 - 1) : 0;
        }

        private Point[] triangle(int end, int depth) {
            // Triangle in the plane w = depth whose two legs sit end units in from the a and b
            // axes and whose hypotenuse a + b = 56 - round(end * sqrt 2) moves in by the same
            // distance. For example, end 4 gives corners (4, 4), (46, 4) and (4, 46).
            int hypotenuse = 56 - end - Math.round(end * 1.4142135f);
            return new Point[]{
                    new Point(depth, end, end),
                    new Point(depth, hypotenuse, end),
                    new Point(depth, end, hypotenuse)};
        }

        /** Closes a capped ridge end with nested triangular bands. */
        private void closedEnd(List<Vertex> vertices) {
            // Nested triangles at insets 0, 4, 7, 12 and 15, at depths 0 to 3 along w, bound four
            // bands painted 1, 2, 3 and 2. Each band is three quads between matching edges, and a
            // quad with a repeated corner closes the innermost triangle.
            int[] height = {0, 4, 7, 12, 15};
            int[] depths = {0, 0, 1, 2, 3};
            int[] material = {1, 2, 3, 2};
            var previous = triangle(0, 0);
            for (int band = 0; band < material.length; band++) {
                var next = triangle(height[band + 1], depths[band + 1]);
                for (int i = 0; i < 3; i++) {
                    int j = (i + 1) % 3;
                    quad(vertices, material[band], -1, 0, 0, previous[i],
                            previous[j], next[j], next[i]);
                }
                previous = next;
            }
            quad(vertices, 1, -1, 0, 0, previous[0],
                    previous[1], previous[2], previous[2]);
        }

        private int neck() {
            // Depth at which a framed ridge starts before tapering to 56: 70 for smooth joints, 20
            // for plain ones.
            return join.smooth ? 70 : 20;
        }

        /** A point on the diagonal ridge face, {@code bend} percent across. */
        private Point ridgePoint(int along, int depth, int bend) {
            // Splits depth between a and b with rounding, so a + b always equals depth; depth 56
            // at 17 percent gives (10, 46).
            int a = (depth * bend + 50) / 100;
            return new Point(along, a, depth - a);
        }

        private void ridgeSegment(List<Vertex> vertices, int a0, int a1, int d0, int d1) {
            // Five strips at 0, 17, 25, 75, 83 and 100 percent across the diagonal, painted 1, 2,
            // 3, 2 and 1. The normal tilts along w by the change in depth and is the plain
            // diagonal when d0 equals d1.
            int[] marks = {0, 17, 25, 75, 83, 100};
            int[] paints = {1, 2, 3, 2, 1};
            for (int i = 0; i < paints.length; i++) {
                quad(vertices, paints[i], -(d1 - d0), a1 - a0, a1 - a0,
                        ridgePoint(a0, d0, marks[i]), ridgePoint(a1, d1, marks[i]),
                        ridgePoint(a1, d1, marks[i + 1]), ridgePoint(a0, d0, marks[i + 1]));
            }
        }

        void extendRidge(List<Vertex> vertices) {
            // Framed ridges run to the cell middle (160) at depth 56; without a capped axis the
            // first stretch, 70..84, tapers in from neck.
            if (join.framed) {
                if (join.cappedAxis != 0) {
                    ridgeSegment(vertices, 0, SIZE / 2, 56, 56);
                } else {
                    int y0 = neck();
                    ridgeSegment(vertices, 70, 84, y0, 56);
                    ridgeSegment(vertices, 84, SIZE / 2, 56, 56);
                }
                return;
            }
            // Unframed ridges are two sets of flat strips from 70 to 160 along w, one at a = depth
            // and one at b = depth. Plain depth 56 gives breaks at 0, 9, 14, 42, 46 and 56.
            int depth = join.smooth ? 70 : 56;
            int[] bends = {0, depth / 6, depth / 4,
                    3 * depth / 4, 5 * depth / 6, depth};
            int[] paints = {1, 2, 3, 2, 1};
            for (int i = 0; i < paints.length; i++) {
                int bend0 = bends[i], bend1 = bends[i + 1];
                quad(vertices, paints[i], 0, 1, 0, new Point(70, depth, bend0),
                        new Point(SIZE / 2, depth, bend0), new Point(SIZE / 2, depth, bend1),
                        new Point(70, depth, bend1));
                quad(vertices, paints[i], 0, 0, 1, new Point(70, bend0, depth),
                        new Point(SIZE / 2, bend0, depth), new Point(SIZE / 2, bend1, depth),
                        new Point(70, bend1, depth));
            }
        }

        VoxelShape outline() {
            // Box from the corner to 70 by 70 in the section, 160 long along w when w carries a
            // ridge. Dividing by 20 converts 1/320 units to Block.box's 16 units per block, so 70
            // becomes 3.5.
            int length = (join.ridges & 1 << w) != 0 ? SIZE / 2 : 70;
            var p0 = position(new Point(0, 0, 0));
            var p1 = position(new Point(length, 70, 70));
            return Block.box(Math.min(p0[0], p1[0]) / 20.0, Math.min(p0[1], p1[1]) / 20.0,
                    Math.min(p0[2], p1[2]) / 20.0, Math.max(p0[0], p1[0]) / 20.0,
                    Math.max(p0[1], p1[1]) / 20.0, Math.max(p0[2], p1[2]) / 20.0);
        }
    }

    private static int material(int u, int v, int w, boolean smooth) {
        // Paint of a corner cell from its three distances: the largest and the middle one go to
        // section. Plain example: (60, 10, 3) gives section(60, 10) = 2.
        int major = Math.max(u, Math.max(v, w));
        int minor = Math.min(u, Math.min(v, w));
        return section(major, u + v + w - major - minor, smooth);
    }

    /**
     * Whether a rail owns the point near one of its fitted corners, or yields
     * it to another rail of the same ink meeting there.
     */
    private boolean ownsSection(BlockState owner, int px, int py, int pz) {
        int index = owner.getValue(EdgeStrip.EDGE);
        for (int end = 0; end <= 1; end++) {
            int kind = end == 0 ? EdgeStrip.lowTip(owner) : EdgeStrip.highTip(owner);
            // Only fitted ends (kinds 4..7) on corners that carry a through rail take part;
            // otherwise this end gives up nothing.
            if (kind < 4 || kind >= 8) {
                continue;
            }
            int v = StarwireRail.vertex(index, end);
            if (through[v] == 0) {
                continue;
            }
            // Distances from corner v, mirrored on each axis where v sits at 320. Points outside
            // the 70-unit cube around v are not contested.
            int u = (v & 1) == 0 ? px : SIZE - px;
            int vv = (v & 2) == 0 ? py : SIZE - py;
            int w = (v & 4) == 0 ? pz : SIZE - pz;
            if (u < 0 || vv < 0 || w < 0 || u >= 70 || vv >= 70 || w >= 70) {
                continue;
            }
            var forward = EdgeStrip.axis(EdgeStrip.EDGES[index][0], EdgeStrip.EDGES[index][1]);
            // The point's distance along this rail's own forward axis, read from u for EAST, vv
            // for UP, and w otherwise.
            int along = forward == Direction.EAST ? u : forward == Direction.UP ? vv : w;
            for (var other : railSides) {
                if (other == owner) {
                    continue;
                }
                int otherIndex = other.getValue(EdgeStrip.EDGE);
                boolean meets = StarwireRail.vertex(otherIndex, 0) == v
                        || StarwireRail.vertex(otherIndex, 1) == v;
                if (!meets || ((StarwirePiece) other.getBlock()).ink()
                        != ((StarwirePiece) owner.getBlock()).ink()) {
                    continue;
                }
                var otherForward = EdgeStrip.axis(EdgeStrip.EDGES[otherIndex][0],
                        EdgeStrip.EDGES[otherIndex][1]);
                int otherAlong = otherForward == Direction.EAST ? u
                        : otherForward == Direction.UP ? vv : w;
                int otherKind = StarwireRail.vertex(otherIndex, 0) == v
                        ? EdgeStrip.lowTip(other) : EdgeStrip.highTip(other);
                // A through rail takes the first half (along < 35) of a non-through rail that
                // meets it.
                if (otherKind == 4 && kind != 4 && along < 35) {
                    return false;
                }
                // Otherwise the point stays with the rail along which it lies further from 35, and
                // ties go to the lower EDGE index. For example, along 60 and otherAlong 10 are
                // both 25 away, so the lower index keeps the point; along 65 against 20 stays with
                // this rail.
                boolean mine = kind == 4 && otherKind != 4 && otherAlong < 35
                        || Math.abs(otherAlong - 35) <= Math.abs(along - 35)
                                && (Math.abs(otherAlong - 35) != Math.abs(along - 35)
                                        || otherIndex >= index);
                // A single contesting rail that wins removes the point from the owner; the owner
                // keeps it only if it beats every other rail.
                if (!mine) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Whether a face point lies on the end of a fitted through rail. */
    private boolean atFitting(int plane, int sign, int u, int v, int i, int j) {
        // True when the cell midpoint lies within 70 by 70 of a fitting corner on this face side
        // whose through bits include the face's outward direction. Coordinates mirror on each axis
        // where that corner sits at 320.
        for (int vertex : fittings) {
            if ((vertex >> plane & 1) != (sign > 0 ? 1 : 0)) {
                continue;
            }
            var dir = Direction.fromAxisAndDirection(Direction.Axis.values()[plane],
                    sign > 0 ? Direction.AxisDirection.POSITIVE : Direction.AxisDirection.NEGATIVE);
            if ((through[vertex] & 1 << dir.ordinal()) == 0) {
                continue;
            }
            int sx = (vertex & 1 << u) == 0 ? i : SIZE - i;
            int sy = (vertex & 1 << v) == 0 ? j : SIZE - j;
            if (sx >= 0 && sy >= 0 && sx < 70 && sy < 70) {
                return true;
            }
        }
        return false;
    }

    /** The rail pieces added so far. */
    private final List<BlockState> railSides = new ArrayList<>();

    /**
     * Voxelizes the boxes on a grid of their own edges and emits the exposed
     * faces as merged quads, followed by bends and junction caps.
     */
    private List<Vertex> exterior() {
        // With no boxes only bends are returned. A junction always adds a box, so this path never
        // drops a cap.
        if (boxes.isEmpty()) {
            return List.copyOf(bends);
        }
        // Grid lines per axis start with every box edge, so each box covers whole cells and
        // binarySearch below always finds an exact line.
        int[][] lines = new int[3][];
        for (int a = 0; a < 3; a++) {
            var set = new TreeSet<Integer>();
            for (var box : boxes) {
                set.add(box.lo[a]);
                set.add(box.hi[a]);
            }
            // Each fitting corner adds cuts at 0, 11, 19, 35, 51, 59 and 70 from it, so
            // ownsSection, which judges a whole cell by its midpoint, can split rails at 35 and at
            // the section steps.
            for (int vertex : fittings) {
                for (int point : new int[]{0, 11, 19, 35, 51, 59, 70}) {
                    set.add((vertex & 1 << a) == 0 ? point : SIZE - point);
                }
            }
            lines[a] = set.stream().mapToInt(Integer::intValue).toArray();
        }
        // counts are cells per axis; stride flattens (i, j, k) with k fastest.
        int[] counts = {lines[0].length - 1, lines[1].length - 1, lines[2].length - 1};
        int[] stride = {counts[1] * counts[2], counts[2], 1};
        // Zero marks an empty cell; materials are stored as bytes.
        byte[] cells = new byte[counts[0] * stride[0]];
        for (var box : boxes) {
            int[] lo = new int[3], hi = new int[3];
            for (int a = 0; a < 3; a++) {
                lo[a] = Arrays.binarySearch(lines[a], box.lo[a]);
                hi[a] = Arrays.binarySearch(lines[a], box.hi[a]);
            }
            for (int i = lo[0]; i < hi[0]; i++) {
                for (int j = lo[1]; j < hi[1]; j++) {
                    for (int k = lo[2]; k < hi[2]; k++) {
                        int index = i * stride[0] + j * stride[1] + k;
                        int old = cells[index];
                        int material = box.material;
                        // A rail box skips cells whose midpoint another rail owns near a fitted
                        // corner; with no fittings nothing is contested.
                        if (box.rail != null && !fittings.isEmpty()
                                && !ownsSection(box.rail,
                                (lines[0][i] + lines[0][i + 1]) / 2,
                                (lines[1][j] + lines[1][j + 1]) / 2,
                                (lines[2][k] + lines[2][k + 1]) / 2)) {
                            continue;
                        }
                        // Panels never cover wire, wire covers panels; otherwise
                        // the higher band wins and ties go to the lower paint.
                        if ((old == 0 || material <= PANEL_PAINT || old > PANEL_PAINT)
                                && (old == 0 || old > PANEL_PAINT && material <= PANEL_PAINT
                                || (old - 1) % 3 < (material - 1) % 3
                                || (old - 1) % 3 == (material - 1) % 3 && material < old)) {
                            // Example: a cell holding 14 (band 2) takes 12 (band 3), and a cell
                            // holding 12 takes 9 (same band, lower code). A panel code never
                            // replaces a wire code.
                            cells[index] = (byte) material;
                        }
                    }
                }
            }
        }
        var vertices = new ArrayList<Vertex>();
        // Faces are found per axis and direction: a cell shows a face where its neighbour in that
        // direction is empty or outside the grid.
        for (int plane = 0; plane < 3; plane++) {
            for (int sign : new int[]{-1, 1}) {
                int u = (plane + 1) % 3;
                int v = (plane + 2) % 3;
                // One layer's visible face materials, cleared as rectangles are emitted.
                var mask = new byte[counts[u] * counts[v]];
                for (int w = 0; w < counts[plane]; w++) {
                    int next = w + sign;
                    for (int j = 0; j < counts[v]; j++) {
                        for (int i = 0; i < counts[u]; i++) {
                            int index = w * stride[plane] + i * stride[u] + j * stride[v];
                            byte neighbour = next < 0 || next >= counts[plane]
                                    ? 0 : cells[index + sign * stride[plane]];
                            byte material = neighbour != 0 ? 0 : cells[index];
                            // The face's coordinate: the cell's high line for sign +1, its low
                            // line for -1.
                            int fixed = lines[plane][w + (sign > 0 ? 1 : 0)];
                            if (material > PANEL_PAINT
                                    && (sign < 0 && fixed == 0 || sign > 0 && fixed == SIZE)
                                    && (panelBacks & 1 << Direction.fromAxisAndDirection(
                                    Direction.Axis.values()[plane],
                                    sign > 0 ? Direction.AxisDirection.POSITIVE
                                            : Direction.AxisDirection.NEGATIVE).ordinal()) != 0) {
                                // Panel faces on a host-side cell face become the band-1 wire
                                // paint of their palette: p*3 + 3 + PANEL_PAINT minus (PANEL_PAINT
                                // + 2) gives p*3 + 1.
                                material -= PANEL_PAINT + 2;
                            }
                            // On the cell boundary, faces inside a rail's
                            // footprint show only the base band unless fitted.
                            boplane: if (material != 0
                                    && (sign < 0 && fixed == 0 || sign > 0 && fixed == SIZE)) {
                                // Only the first rail whose footprint, within 70 units of both
                                // faces it hugs, contains the cell midpoint is considered.
                                for (var rail : railSides) {
                                    int iMid = (lines[u][i] + lines[u][i + 1]) / 2;
                                    int jMid = (lines[v][j] + lines[v][j + 1]) / 2;
                                    var ends = EdgeStrip.EDGES[rail.getValue(EdgeStrip.EDGE)];
                                    if (!insideRail(ends[0], plane, fixed, u, iMid, jMid)
                                            || !insideRail(ends[1], plane, fixed, u, iMid, jMid)) {
                                        continue;
                                    }
                                    if (!atFitting(plane, sign, u, v, iMid, jMid)) {
                                        // Away from fittings only band 1 is left: material 12,
                                        // which is band 3, becomes 12 - 2 = 10.
                                        material -= (material - 1) % 3;
                                    }
                                    break boplane;
                                }
                            }
                            // Junction caps replace the face beneath them.
                            junctionCheck: if (material != 0) {
                                for (var join : junctions) {
                                    // Matches faces on the cap's own plane and side whose whole
                                    // cell lies inside 128..192, the square the cap box covers.
                                    if (join.axis == plane && join.sign == sign
                                            && join.plane == fixed
                                            && lines[u][i] >= 128 && lines[u][i + 1] <= 192
                                            && lines[v][j] >= 128 && lines[v][j + 1] <= 192) {
                                        material = 0;
                                        break junctionCheck;
                                    }
                                }
                            }
                            mask[i + j * counts[u]] = material;
                        }
                    }
                    for (int j = 0; j < counts[v]; j++) {
                        for (int i = 0; i < counts[u]; i++) {
                            int material = mask[i + j * counts[u]];
                            if (material == 0) {
                                continue;
                            }
                            // Greedy merge: widen along u while the material repeats, then add
                            // rows along v while every cell in the row matches. The rectangle is
                            // then cleared, so no face is emitted twice.
                            int width = i + 1;
                            while (width < counts[u] && mask[width + j * counts[u]] == material) {
                                width++;
                            }
                            int height = j + 1;
                            grow:
                            while (height < counts[v]) {
                                for (int x = i; x < width; x++) {
                                    if (mask[x + height * counts[u]] != material) {
                                        break grow;
                                    }
                                }
                                height++;
                            }
                            for (int y = j; y < height; y++) {
                                Arrays.fill(mask, y * counts[u] + i, y * counts[u] + width, (byte) 0);
                            }
                            int fixed = lines[plane][w + (sign > 0 ? 1 : 0)];
                            for (int corner = 0; corner < 4; corner++) {
                                // Negative faces take the corners in the order 0, 3, 2, 1, so
                                // faces on both sides wind outward.
                                int ordered = sign > 0 ? corner : (4 - corner) % 4;
                                int iv = ordered == 1 || ordered == 2 ? width : i;
                                int jv = ordered >= 2 ? height : j;
                                var vertex = new float[3];
                                vertex[plane] = fixed / (float) SIZE;
                                if (sign < 0 && fixed == 0 || sign > 0 && fixed == SIZE) {
                                    // Pull faces on the cell boundary slightly inward.
                                    vertex[plane] -= sign / 2048f;
                                }
                                vertex[u] = lines[u][iv] / (float) SIZE;
                                vertex[v] = lines[v][jv] / (float) SIZE;
                                // Texture coordinates start at 0 on the rectangle's first corner
                                // and grow by its size in blocks, held at 0.999 for a face
                                // spanning the full cell.
                                float uClamp = Math.min(0.999f,
                                        (lines[u][iv] - lines[u][i]) / (float) SIZE);
                                float vClamp = Math.min(0.999f,
                                        (lines[v][jv] - lines[v][j]) / (float) SIZE);
                                vertices.add(new Vertex(vertex[0], vertex[1], vertex[2],
                                        uClamp, vClamp, material,
                                        plane == 0 ? sign : 0, plane == 1 ? sign : 0,
                                        plane == 2 ? sign : 0));
                            }
                        }
                    }
                }
            }
        }
        // Bend quads and junction fans skip the voxel grid and are added after the merged faces.
        vertices.addAll(bends);
        drawJunctions(vertices);
        return List.copyOf(vertices);
    }

    public static List<Vertex> build(List<BlockState> states, List<Join> joints,
                                     List<StarwireLane> lanes, StarwireMount mount,
                                     List<StarwireSteps.Step> steps) {
        // Mounted build with no trims.
        return build(states, joints, lanes, mount, steps, List.of());
    }

    /**
     * Builds the mesh with steps and trims applied, then maps the vertices
     * through the mount.
     */
    public static List<Vertex> build(List<BlockState> states, List<Join> joints,
                                     List<StarwireLane> lanes, StarwireMount mount,
                                     List<StarwireSteps.Step> steps,
                                     List<StarwireSteps.Trim> trims) {
        // Each state is passed through StarwireSteps.without with the step list before assembly,
        // and the steps themselves are added afterwards by step.
        var untouched = new ArrayList<BlockState>();
        for (var state : states) {
            untouched.add(StarwireSteps.without(state, steps));
        }
        var shape = assemble(untouched, joints, lanes, mount, steps, trims);
        // Step boxes are given in mounted space and unfitted while added.
        shape.virtualMount = mount;
        for (var step : steps) {
            shape.step(step, false);
        }
        shape.virtualMount = null;
        var finished = new ArrayList<Vertex>();
        for (var vertex : shape.exterior()) {
            // Mount code 0 leaves positions as they are. Otherwise each coordinate maps through
            // mount.at on its own axis, and the normals stay unchanged.
            finished.add(mount.code() == 0 ? vertex : new Vertex(
                    mount.at(0, vertex.x), mount.at(1, vertex.y),
                    mount.at(2, vertex.z), vertex.u, vertex.v,
                    vertex.paint, vertex.nx, vertex.ny, vertex.nz));
        }
        return List.copyOf(finished);
    }

    /**
     * Adds the boxes of one step; with {@code clearance} only a coarse
     * single-material outline is added.
     */
    private void step(StarwireSteps.Step step, boolean clearance) {
        var state = step.state();
        var block = (StellarInlay) state.getBlock();
        palette = block.ink().ordinal() * 2
                + (state.getValue(StarwirePiece.LIT) ? 0 : 1);
        var normal = StellarInlay.normal(state);
        var arm = step.arm();
        var right = EdgeStrip.axis(normal, arm);
        // Seam half-width and centre across the step edge. at spans crossLo..crossHi and ahead
        // spans seamLo..seamHi, and the run from center to edge blends from the first to the
        // second.
        int seamHalf = (step.seamHi() - step.seamLo()) / 2;
        int seamMid = (step.seamHi() + step.seamLo()) / 2;
        var at = stepProfile(step.crossLo(), step.crossHi(), step.base(), block.smooth());
        var ahead = stepProfile(step.seamLo(), step.seamHi(), step.base(), block.smooth());
        if (clearance) {
            // Clearance outline: sixteen slices from center to edge, each 50 high and as wide as
            // the wider of its two end profiles. Slices that round to zero length are skipped.
            if (step.edge() > step.center()) {
                for (int k = 0; k < 16; k++) {
                    var fore = at.blend(ahead, k, 16);
                    var aft = at.blend(ahead, k + 1, 16);
                    int forward = step.center() + (step.edge() - step.center()) * k / 16;
                    int aftward = step.center() + (step.edge() - step.center()) * (k + 1) / 16;
                    if (aftward <= forward) {
                        continue;
                    }
                    box(normal, arm, right, step.base(), step.base() + 50,
                            forward, aftward,
                            Math.min(fore.wallL(), aft.wallL()),
                            Math.max(fore.wallR(), aft.wallR()), 1);
                }
            }
            // A rising step adds a 50-deep riser block before the edge, and a falling step a
            // 50-deep block past it.
            if (step.rise() > 0) {
                box(normal, arm, right, step.base(), step.base() + step.rise(),
                        step.edge() - 50, step.edge(),
                        seamMid - seamHalf, seamMid + seamHalf, 1);
            }
            if (step.rise() < 0) {
                box(normal, arm, right, step.base(), step.base() + 50,
                        step.edge(), step.edge() + 50,
                        seamMid - seamHalf, seamMid + seamHalf, 1);
            }
            return;
        }
        for (int band = 0; band < 3; band++) {
            int lo = block.smooth() ? (band == 0 ? 0
                    : 44 + band) : LEVEL[band];
            int hi = block.smooth() ? 50 : LEVEL[band + 1];
            int base = step.base();
            // A rising step ends each band lo short of the edge, at the outer side of that band's
            // riser layer.
            int forward = step.edge() - (step.rise() > 0 ? lo : 0);
            if (forward <= step.center()) {
                continue;
            }
            // Slabs of at most one unit of width change between the profiles.
            int span = forward - step.center();
            // One slab per unit of wall-width change, at least 1 and at most the run length. For
            // example, center 100, edge 160, plain band 0 and walls differing by 20 give 20 slabs
            // of 3 units.
            int slabs = Math.max(1, Math.min(span,
                    Math.max(Math.abs(at.wallL() - ahead.wallL()),
                            Math.abs(at.wallR() - ahead.wallR()))));
            for (int k = 0; k < slabs; k++) {
                // The first slab uses at and the last ahead; slab k in between blends with 2k + 1
                // over 2*slabs, the middle of that slab.
                var profile = k == slabs - 1 ? ahead
                        : k == 0 ? at
                        : at.blend(ahead, 2 * k + 1, 2 * slabs);
                int depth = step.center() + span * k / slabs;
                int deeper = step.center() + span * (k + 1) / slabs;
                int[] lows = {profile.wallL(), profile.copperL(), profile.lightL()};
                int[] highs = {profile.wallR(), profile.copperR(), profile.lightR()};
                box(normal, arm, right, base + lo, base + hi, depth, deeper,
                        lows[band], highs[band], band + 1);
            }
        }
        // Riser for a rising step, fold over the edge for a falling one.
        for (int band = 0; band < 3; band++) {
            // Riser and fold bands keep the inlay's width ratios scaled from 60: a seam half-width
            // of 30 gives 30, 24 and 16.
            int w = Math.max(1, Math.round(seamHalf * WIDTH[band] / 60f));
            int lo = block.smooth() ? (band == 0 ? 0
                    : 44 + band) : LEVEL[band];
            int hi = block.smooth() ? 50 : LEVEL[band + 1];
            if (step.rise() > 0) {
                // Rising: band b is a vertical layer hi..lo behind the edge, as tall as the rise.
                box(normal, arm, right, step.base(), step.base() + step.rise(),
                        step.edge() - hi, step.edge() - lo,
                        seamMid - w, seamMid + w, band + 1);
            }
            if (step.rise() < 0) {
                // Falling: the band bends over the edge like an elbow, running hi past it, with
                // 0..lo filled at lo..hi.
                box(normal, arm, right, step.base() + lo, step.base() + hi,
                        step.edge(), step.edge() + hi,
                        seamMid - w, seamMid + w, band + 1);
                if (lo > 0) {
                    box(normal, arm, right, step.base(), step.base() + lo,
                            step.edge() + lo, step.edge() + hi,
                            seamMid - w, seamMid + w, band + 1);
                }
            }
        }
    }

    /** Inlay profile for a strip spanning {@code smallLo..smallHi}. */
    private static StarwireLead.Profile stepProfile(int smallLo, int smallHi,
                                                    int base, boolean smooth) {
        // Builds a profile centred on the strip with the inlay's width ratios 60:47:32; strip
        // 100..220 gives across points 100, 113, 128, 192, 207 and 220. Heights are base + 25, +
        // 34 and + 50 for plain strips, but + 50 for all three for smooth ones, so only the wall
        // has height there.
        int mid = (smallLo + smallHi) / 2;
        int half = (smallHi - smallLo) / 2;
        int copper = Math.max(1, Math.round(half * 47 / 60f));
        int light = Math.max(1, Math.round(half * 32 / 60f));
        return new StarwireLead.Profile(smallLo, mid - copper, mid - light,
                mid + light, mid + copper, smallHi,
                base, base + (smooth ? 50 : 25),
                base + (smooth ? 50 : 34),
                base + 50);
    }

    /** The outline shape of one step. */
    static VoxelShape stepShape(StarwireSteps.Step step) {
        // Collects the clearance boxes on a fresh surface and unions them into one shape, scaling
        // 1/320 units to block units. virtualMount is unset on that surface, so the boxes stay
        // unmapped.
        var recipe = new StarwireSurface();
        recipe.step(step, true);
        var shape = Shapes.empty();
        for (var box : recipe.boxes) {
            shape = Shapes.joinUnoptimized(shape, Shapes.box(
                    box.lo[0] / 320.0, box.lo[1] / 320.0, box.lo[2] / 320.0,
                    box.hi[0] / 320.0, box.hi[1] / 320.0, box.hi[2] / 320.0),
                    BooleanOp.OR);
        }
        return shape.optimize();
    }

    /**
     * Private, so instances come only from assemble and stepShape.
     */
    private StarwireSurface() {
    }
}
