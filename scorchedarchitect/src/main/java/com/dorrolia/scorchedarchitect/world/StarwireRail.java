/*
 * Precomputes lookup tables for twelve rails on a cell's cube edges and their eight corner
 * vertices, then answers shape questions at those vertices. `tip` walks the cells that share a
 * rail's end vertex, merging arriving rails into a count and a direction mask, and reduces them to
 * a small integer style code. `joint` and the private `resolveJoin` build a
 * `StarwireSurface.Join`. `resolveJoin` tries an outward joint around the open cell ahead of the
 * tip first and a joint around a solid support block second. All lookups read the static tables,
 * so the static initializer must finish before any method runs.
 */
package com.dorrolia.scorchedarchitect.world;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

/**
 * Shape decisions at the lattice vertices of starwire rails: which local ends
 * reach a rail's tip vertex, and which joint shape a vertex resolves to.
 */
final class StarwireRail {

    /** RIMS[d] = the rails on cube face d's boundary. */
    private static final long[] RIMS = new long[6];
    /** VERTICES[rail][end] = octant id, bit0=x, bit1=y, bit2=z set on the positive side. */
    private static final int[][] VERTICES = new int[12][2];
    /** AT[octant] = the rail bits arriving there. */
    private static final long[] AT = new long[8];
    /** ARMS[octant][rail] = the direction bit of that rail arriving there. */
    private static final int[][] ARMS;

    static {
        // Each rail's tip vertices come from its two faces. Positive faces set their axis bit in
        // the octant, giving end 0. Adding the rail's own running axis bit gives end 1.
        for (int rail = 0; rail < 12; rail++) {
            Direction[] cube = EdgeStrip.EDGES[rail];
            int octant = 0;
            // Both faces a rail lies on get its seam bit, so RIMS[face] collects the four rails
            // bordering that face.
            for (Direction face : cube) RIMS[face.ordinal()] |= StarwireAssembly.seam(rail);
            for (Direction face : cube) if (face.getAxisDirection() == Direction.AxisDirection.POSITIVE) octant |= 1 << face.getAxis().ordinal();
            int axis = 1 << EdgeStrip.axis(cube[0], cube[1]).getAxis().ordinal();
            VERTICES[rail][0] = octant;
            VERTICES[rail][1] = octant | axis;
            AT[octant] |= StarwireAssembly.seam(rail);
            AT[octant | axis] |= StarwireAssembly.seam(rail);
        }
        // ARMS needs VERTICES fully built, so it is filled in a second pass.
        ARMS = new int[8][12];
        for (int rail = 0; rail < 12; rail++) for (int end = 0; end < 2; end++) {
            int octant = VERTICES[rail][end];
            Direction[] cube = EdgeStrip.EDGES[rail];
            Direction axis = EdgeStrip.axis(cube[0], cube[1]);
            // At end 0 the arm is recorded with the rail's axis direction, and at end 1 with its
            // opposite.
            ARMS[octant][rail] = 1 << (end == 0 ? axis : axis.getOpposite()).ordinal();
        }
    }

    /**
     * Returns the step along one axis toward the cell across the vertex, or 0 if that axis bit is
     * absent from bit. For example, octant 5 and bit 3 give x=+1, y=-1, z=0.
     */
    private static int offset(int octant, int bit, int axis) {
        if ((bit & (1 << axis)) == 0) return 0;
        return (octant & (1 << axis)) != 0 ? 1 : -1;
    }

    /**
     * Whether two rails meet at a shared vertex; a diagonal meeting needs an
     * open elbow cell between the two.
     */
    static boolean meet(BlockGetter level, BlockPos cell, int at, BlockPos neighbor, int theirs) {
        // A Manhattan distance of 2 marks an edge-diagonal neighbor. Such a neighbor only meets if
        // one of the straight step cells between the two is open.
        int dx = neighbor.getX() - cell.getX(), dy = neighbor.getY() - cell.getY(),
                dz = neighbor.getZ() - cell.getZ();
        if (Math.abs(dx) + Math.abs(dy) + Math.abs(dz) == 2 && !openElbow(level, cell, dx, dy, dz)) return false;
        // Tries all four pairings of the two rails' ends against each other.
        for (int mine : VERTICES[at]) for (int their : VERTICES[theirs]) {
            if (StarwireSteps.sameVertex(level, cell, mine, neighbor, their)) return true;
        }
        return false;
    }

    /** Whether any single-axis step cell toward the given offset is open. */
    private static boolean openElbow(BlockGetter level, BlockPos cell, int dx, int dy, int dz) {
        // Offsets are applied as given, so callers pass unit steps of -1, 0 or +1 per axis.
        if (dx != 0) { BlockPos at = cell.offset(dx, 0, 0); if (StarwireEdges.open(level, at, StarwireEdges.loaded(level, at))) return true; }
        if (dy != 0) { BlockPos at = cell.offset(0, dy, 0); if (StarwireEdges.open(level, at, StarwireEdges.loaded(level, at))) return true; }
        if (dz != 0) { BlockPos at = cell.offset(0, 0, dz); if (StarwireEdges.open(level, at, StarwireEdges.loaded(level, at))) return true; }
        return false;
    }

    /** Whether any local end of this assembly reaches my tip vertex. */
    static boolean localEnd(int at, int end, long mask) {
        // True when the mask holds any rail, including this rail itself, whose end lies on the
        // same octant as rail at's chosen end.
        return (mask & AT[VERTICES[at][end]]) != 0;
    }

    /** My tip vertex, octant id with bit0=x, bit1=y, bit2=z. */
    static int vertex(int edge, int end) {
        return VERTICES[edge][end];
    }

    /** The merged axis directions at one vertex of a local assembly. */
    private static int directions(long mask, int vertex) {
        // Bit 36+j of the mask is treated as rail j, so the shift turns seam bits into indices
        // into ARMS.
        int at = (int) ((mask & AT[vertex]) >>> 36);
        int out = 0;
        while (at != 0) {
            int j = Integer.numberOfTrailingZeros(at);
            // Clears the lowest set bit so each arriving rail is visited once.
            at &= at - 1;
            out |= ARMS[vertex][j];
        }
        return out;
    }

    /** The style code of one rail tip, walking its vertex neighborhood; 0 means no tip. */
    static int tip(BlockGetter level, BlockPos pos, int edge, int end, long local, StarwirePiece.Ink ink, int current) {
        Direction[] cube = EdgeStrip.EDGES[edge];
        Direction axis = EdgeStrip.axis(cube[0], cube[1]);
        // The direction this tip points out of the cell.
        Direction mounted = end == 0 ? axis.getOpposite() : axis;
        // A closed port in the tip's outward direction suppresses the tip entirely.
        if (StarwirePorts.closed(level, pos, ink, mounted)) return 0;
        int vertex = VERTICES[edge][end];
        // Own arm plus the arms of other local rails ending at this vertex, as Direction-ordinal
        // bits.
        int dirs = directions(local, vertex) | ARMS[vertex][edge];
        int turn = 0;
        // Counts this rail together with local rails sharing the vertex. localCount keeps that
        // local-only count for the three-axis test below.
        long lattice = (local & AT[vertex]) | StarwireAssembly.seam(edge);
        int count = Long.bitCount(lattice);
        int localCount = count;
        // The joint owner starts as this cell with its lowest-index rail at the vertex. Neighbors
        // at lower positions replace it below.
        long joinOwner = pos.asLong();
        int joinEdge = Long.numberOfTrailingZeros(lattice >>> 36);
        boolean mounts = (local & AT[vertex] & ~StarwireAssembly.seam(edge)) != 0;
        boolean unknown = false;
        // Bits 1 to 6 select the three face neighbors and three edge-diagonal neighbors around the
        // vertex. Bit 7, the cell across all three axes, is never examined.
        for (int bit = 1; bit < 7; bit++) {
            BlockPos there = pos.offset(offset(vertex, bit, 0), offset(vertex, bit, 1), offset(vertex, bit, 2));
            BlockState state = StarwireEdges.loaded(level, there);
            // An unloaded neighbor is remembered so that a tip with no mounts keeps its current
            // style instead of dropping to 0.
            if (state == null) { unknown = true; continue; }
            if (!(state.getBlock() instanceof StarwirePiece)
                    || !StarwirePorts.allows(level, pos, there, ink)) continue;
            // A cube piece directly ahead of the tip counts as a mount even if it carries no rails
            // at this vertex.
            if (StarwireEdges.cube(state, ink) && there.equals(pos.relative(mounted))) mounts = true;
            if (!StarwireSteps.sameVertex(level, pos, vertex, there, vertex ^ bit)) continue;
            // The neighbor sees the same vertex as octant vertex ^ bit, so only its rails ending
            // there are merged.
            long arriving = StarwireAssembly.colorMask(level, there, state, ink) & AT[vertex ^ bit];
            if (arriving == 0) continue;
            int x = there.getX() - pos.getX(), y = there.getY() - pos.getY(), z = there.getZ() - pos.getZ();
            boolean diagonal = Integer.bitCount(bit) == 2;
            if (diagonal && !openElbow(level, pos, x, y, z)) continue;
            mounts = true;
            dirs |= directions(arriving, vertex ^ bit);
            count += Long.bitCount(arriving);
            int otherEdge = Long.numberOfTrailingZeros(arriving >>> 36);
            // The lowest packed position wins ownership, taking its lowest-index arriving rail as
            // the join edge.
            if (there.asLong() < joinOwner) { joinOwner = there.asLong(); joinEdge = otherEdge; }
            // A diagonal neighbor along this tip's axis bends around the open
            // cell ahead of the tip; note which of my mounts the bend shares.
            if (diagonal && (bit & (1 << axis.getAxis().ordinal())) != 0) {
                BlockPos elbow = pos.relative(mounted);
                BlockState middle = StarwireEdges.loaded(level, elbow);
                if (!StarwireEdges.open(level, elbow, middle)) continue;
                for (int other = 0; other < 12; other++) {
                    if ((arriving & StarwireAssembly.seam(other)) == 0) continue;
                    Direction[] far = EdgeStrip.EDGES[other];
                    Direction bend = EdgeStrip.axis(far[0], far[1]);
                    // Only bends onto an axis with a higher ordinal than the tip's axis are
                    // counted, and only when the diagonal also steps along that bend axis.
                    if (bend.getAxis().ordinal() <= axis.getAxis().ordinal()) continue;
                    if ((bit & (1 << bend.getAxis().ordinal())) == 0) continue;
                    // Turn is 2 or 3 depending on which of this rail's two faces the bending rail
                    // shares. When both match, the later check leaves 3.
                    if (cube[0] == far[0] || cube[0] == far[1]) turn = 2;
                    if (cube[1] == far[0] || cube[1] == far[1]) turn = 3;
                }
            }
        }
        // With nothing mounting the tip, an unresolved neighborhood keeps current. A fully loaded
        // one yields 0.
        if (!mounts) return unknown ? current : 0;
        // A non-zero mount code at this cell forces the plain style 1.
        if (StarwireSteps.mount(level, pos).code() != 0) return 1;
        // A resolved joint takes precedence over the count-based styles.
        if (count >= 2) {
            StarwireSurface.Join join = resolveJoin(level, pos, edge, end, ink, false, false);
            // 9 marks the rail that owns the joint and 8 every other rail at it.
            if (join != null) return join.ownerRail() == edge
                    ? 9 : 8;
        }
        // Four or more rails stay plain; three rails spanning all three axes
        // form a joint owned by the lowest position.
        if (count >= 4) return 1;
        // In Direction ordinals, 0x03 is down/up, 0x0C is north/south and 0x30 is west/east. All
        // three must appear, with at least one rail coming from a neighbor.
        if (count == 3 && localCount < 3 && (dirs & 0x03) != 0 && (dirs & 0x0C) != 0
                && (dirs & 0x30) != 0) return joinOwner == pos.asLong() && joinEdge == edge
                        ? 9 : 8;
        if (count == 3 && Integer.bitCount(dirs) == 3) {
            // axial holds both directions of the tip's axis. A straight pass-through with a third
            // arm and no turn gives 4. Otherwise 4 is combined with the turn or 1, giving 5, 6 or
            // 7.
            int axial = (1 << axis.ordinal()) | (1 << axis.getOpposite().ordinal());
            if (turn == 0 && (dirs & axial) == axial) return 4;
            return 4 | (turn != 0 ? turn : 1);
        }
        // Two or fewer rails: 2 or 3 for a turn, else plain 1.
        return turn != 0 ? turn : 1;
    }

    /** The joint shape at one end of a placed rail. */
    static StarwireSurface.Join joint(BlockGetter level, BlockPos pos, BlockState state, int end) {
        // The cast requires state to belong to an EdgeStrip block.
        EdgeStrip block = (EdgeStrip) state.getBlock();
        StarwireSurface.Join fitted = resolveJoin(level, pos, state.getValue(EdgeStrip.EDGE),
                end, block.ink(), state.getValue(StarwirePiece.LIT), block.smooth());
        if (fitted != null) return fitted;
        int vertex = vertex(state.getValue(EdgeStrip.EDGE), end);
        // Octant ids around the vertex; this cell is octant 7 ^ vertex.
        int base = 7 ^ vertex;
        int local = 0, connected = 0, baseAir = 0, active = 0;
        // bit is the octant around the vertex, and offset is that octant relative to this cell.
        // When bit equals base, offset is 0 and the cell itself is visited.
        for (int bit = 0; bit < 8; bit++) {
            int offset = bit ^ base;
            BlockPos there = pos.offset(offset(vertex, offset, 0),
                    offset(vertex, offset, 1), offset(vertex, offset, 2));
            BlockState neighbor = StarwireEdges.loaded(level, there);
            if (neighbor == null) continue;
            // A neighbor counts as active when it is open and has no rail at the vertex corner it
            // shares.
            if (StarwireEdges.open(level, there, neighbor)
                    && (StarwireAssembly.read(level, there, neighbor) & AT[7 ^ bit]) == 0)
                active |= 1 << bit;
            // Rails are gathered only from pieces that pass the same port, elbow and vertex checks
            // used by tip. The cell across all three axes (offset 7) is excluded.
            if (offset == 7 || !(neighbor.getBlock() instanceof StarwirePiece)
                    || !StarwirePorts.allows(level, pos, there, block.ink())
                    || (Integer.bitCount(offset) == 2
                            && !openElbow(level, pos, there.getX() - pos.getX(),
                                    there.getY() - pos.getY(), there.getZ() - pos.getZ()))
                    || !StarwireSteps.sameVertex(level, pos, vertex, there, 7 ^ bit)) continue;
            long rails = StarwireAssembly.colorMask(level, there, neighbor, block.ink()) & AT[7 ^ bit];
            // For each arriving rail: its octant, the octant its mouth opens
            // into, and its axis bit on the outside.
            for (int rail = 0; rail < 12; rail++) {
                if ((rails & StarwireAssembly.seam(rail)) == 0) continue;
                Direction[] cube = EdgeStrip.EDGES[rail];
                // For each arriving rail, local marks the feeding octant and connected marks the
                // octant across the rail's axis. baseAir gains the axis bit when the feeding
                // octant lies on the negative side.
                int axis = 1 << EdgeStrip.axis(cube[0], cube[1]).getAxis().ordinal();
                local |= 1 << bit;
                connected |= 1 << (bit ^ axis);
                baseAir |= ~bit & axis;
            }
        }
        // Two variants per ink, lit first. For example, ink ordinal 2 unlit gives 5.
        int joinVariant = block.ink().ordinal() * 2 + (state.getValue(StarwirePiece.LIT) ? 0 : 1);
        // Rails from exactly the three neighbors around the corner, with all
        // mouths open: every mouth is used.
        int outward = baseAir ^ 7;
        // needed is the three octants one axis step from baseAir's opposite corner.
        int needed = axisNeighbors(outward);
        // Rails fed from exactly those three octants, with all of baseAir's axis neighbors active,
        // use every open mouth.
        if (local == needed && (axisNeighbors(baseAir) & active) == axisNeighbors(baseAir))
            return new StarwireSurface.Join(vertex, axisNeighbors(baseAir) & active,
                    joinVariant, block.smooth(), baseAir);
        // Otherwise only the open mouths not fed by a rail themselves.
        return new StarwireSurface.Join(vertex,
                axisNeighbors(baseAir) & connected & active & ~local,
                joinVariant, block.smooth(), baseAir);
    }

    /**
     * The outward or support joint at a rail end; an outward joint with all
     * three ridges wins.
     */
    private static StarwireSurface.Join resolveJoin(BlockGetter level, BlockPos cell, int edge, int end,
                                                    StarwirePiece.Ink ink, boolean lit, boolean smooth) {
        // A cell with a non-zero mount code never resolves a joint, so tip and joint fall back to
        // their own shapes.
        if (StarwireSteps.mount(level, cell).code() != 0) return null;
        StarwireSurface.Join outward = outwardJoin(level, cell, edge, end, ink, lit, smooth);
        // A full three-ridge outward joint wins over any support joint. A partial one is used only
        // when no support joint exists.
        if (outward != null && outward.ridges() == 7) return outward;
        StarwireSurface.Join supported = supportJoin(level, cell, edge, end, ink, lit, smooth);
        return supported != null ? supported : outward;
    }

    /** Two or three same-ink rails meeting around the open cell ahead of this tip. */
    private static StarwireSurface.Join outwardJoin(BlockGetter level, BlockPos cell, int edge, int end,
            StarwirePiece.Ink ink, boolean lit, boolean smooth) {
        int vertex = vertex(edge, end);
        Direction[] mount = EdgeStrip.EDGES[edge];
        Direction axis = EdgeStrip.axis(mount[0], mount[1]);
        Direction mounted = end == 0 ? axis.getOpposite() : axis;
        BlockPos primary = cell.relative(mounted);
        BlockState primaryState = StarwireEdges.loaded(level, primary);
        if (!StarwireEdges.open(level, primary, primaryState)) return null;
        // Octant order is bit0=x, bit1=y, bit2=z; 7 ^ localVertex is this
        // vertex seen from the cell ahead.
        int localVertex = 7 ^ vertex ^ (1 << axis.getAxis().ordinal());
        // The cell ahead must not itself carry a rail at this vertex.
        if ((StarwireAssembly.read(level, primary, primaryState) & AT[7 ^ localVertex]) != 0) return null;

        // One bit per axis along which a rail arrives at the vertex.
        int support = 0;
        int binding = -1;
        long bindingCell = Long.MAX_VALUE;
        for (Direction.Axis neighborAxis : Direction.Axis.values()) {
            // There is the cell ahead stepped toward the vertex along one axis. Along the tip's
            // own axis this step is expected to reach the calling cell.
            Direction out = facing(localVertex, neighborAxis);
            BlockPos there = primary.relative(out.getOpposite());
            BlockState state = StarwireEdges.loaded(level, there);
            if (state == null || !(state.getBlock() instanceof StarwirePiece)
                    || !StarwirePorts.allows(level, cell, there, ink)
                    || StarwirePorts.closed(level, there, ink, out)) continue;
            // The two other axes choose the rail in that cell that runs along neighborAxis and
            // ends on the vertex.
            Direction.Axis left = Direction.Axis.values()[(neighborAxis.ordinal() + 1) % 3];
            Direction.Axis right = Direction.Axis.values()[(neighborAxis.ordinal() + 2) % 3];
            int edgeAtVertex = EdgeStrip.edge(facing(localVertex, left).getOpposite(),
                    facing(localVertex, right).getOpposite());
            long arriving = StarwireAssembly.colorMask(level, there, state, ink) & StarwireAssembly.seam(edgeAtVertex);
            if (arriving == 0 || !StarwireSteps.meetsVertex(level, cell, vertex, there, edgeAtVertex)) continue;
            support |= 1 << neighborAxis.ordinal();
            // The binding rail comes from the lowest packed position among supporting cells.
            if (there.asLong() < bindingCell) {
                bindingCell = there.asLong();
                binding = edgeAtVertex;
            }
        }
        // At least two axes must carry an arriving rail for an outward joint.
        if (Integer.bitCount(support) < 2) return null;
        int joinVariant = ink.ordinal() * 2 + (lit ? 0 : 1);
        // The binding rail is reported only when this cell is the binding cell, otherwise -1.
        return new StarwireSurface.Join(vertex, 1 << localVertex, joinVariant, smooth,
                -1, support, 0, bindingCell == cell.asLong() ? binding : -1);
    }

    /**
     * Maps an octant's bit on one axis to that axis's positive or negative direction.
     */
    private static Direction facing(int base, Direction.Axis axis) {
        return Direction.fromAxisAndDirection(axis,
                (base & (1 << axis.ordinal())) == 0
                        ? Direction.AxisDirection.NEGATIVE : Direction.AxisDirection.POSITIVE);
    }

    /** A joint around a solid support block whose faces carry two or three rails. */
    private static StarwireSurface.Join supportJoin(BlockGetter level, BlockPos cell, int edge, int end,
            StarwirePiece.Ink ink, boolean lit, boolean smooth) {
        int vertex = vertex(edge, end);
        // Each of the rail's two faces is tried in turn. The first solid, non-starwire block with
        // a collision shape that yields a joint wins.
        for (Direction mount : EdgeStrip.EDGES[edge]) {
            BlockPos support = cell.relative(mount);
            BlockState solid = StarwireEdges.loaded(level, support);
            if (solid == null || solid.getBlock() instanceof StarwirePiece
                    || solid.getCollisionShape(level, support).isEmpty()) continue;
            // base is the vertex's octant as seen from the support block.
            int base = vertex ^ (1 << mount.getAxis().ordinal());
            int support2 = 0, present = 0, ridge = 0, recess = 0, face = 0;
            int[] arms = new int[3];
            long binding = Long.MAX_VALUE;
            int bindingEdge = -1;
            for (Direction.Axis normalAxis : Direction.Axis.values()) {
                int axis = normalAxis.ordinal();
                Direction normal = facing(base, normalAxis);
                // Space is the cell beside the support on its face toward the vertex.
                BlockPos space = support.relative(normal);
                BlockState spaceState = StarwireEdges.loaded(level, space);
                if (spaceState == null || !(spaceState.getBlock() instanceof StarwirePiece)
                        || !StarwirePorts.allows(level, cell, space, ink)) continue;
                long rails = StarwireAssembly.colorMask(level, space, spaceState, ink);
                for (Direction.Axis sideAxis : Direction.Axis.values()) {
                    if (sideAxis == normalAxis) continue;
                    Direction side = facing(base, sideAxis);
                    // The rail in space that lies on its face against the support, on the side
                    // toward the vertex.
                    int neighborEdge = EdgeStrip.edge(normal.getOpposite(), side);
                    if ((rails & StarwireAssembly.seam(neighborEdge)) == 0
                            || !StarwireSteps.meetsVertex(level, cell, vertex, space, neighborEdge)) continue;
                    Direction edgeAxis = EdgeStrip.axis(normal, side);
                    // A closed port along the rail's axis toward the vertex drops that arm.
                    if (StarwirePorts.closed(level, space, ink, facing(base, edgeAxis.getAxis()))) continue;
                    arms[axis] |= 1 << edgeAxis.getAxis().ordinal();
                    // Ties on position go to the lower rail index, so the binding rail is chosen
                    // the same way whichever order the cells are scanned.
                    if (space.asLong() < binding || (space.asLong() == binding && neighborEdge < bindingEdge)) {
                        binding = space.asLong();
                        bindingEdge = neighborEdge;
                    }
                }
                if (arms[axis] != 0) {
                    present |= 1 << axis;
                    face |= arms[axis];
                    // A face whose rim rails are all present counts as framed.
                    long outward = RIMS[normal.getOpposite().ordinal()];
                    if ((rails & outward) == outward) recess |= 1 << axis;
                }
            }
            // Rails on fewer than two support faces give no joint at this mount.
            if (Integer.bitCount(present) < 2) continue;
            // This rail's own axis must arrive on the face across the mount.
            int arrival = 1 << EdgeStrip.axis(EdgeStrip.EDGES[edge][0],
                    EdgeStrip.EDGES[edge][1]).getAxis().ordinal();
            if ((arms[mount.getAxis().ordinal()] & arrival) == 0) continue;
            for (int axis = 0; axis < 3; axis++) {
                int side = 1 << axis, first = (axis + 1) % 3, second = (axis + 2) % 3;
                if (arms[first] == 0 || arms[second] == 0) continue;
                // Corner is the diagonal cell around the support between two faces that both carry
                // arms.
                BlockPos corner = support.relative(facing(base, Direction.Axis.values()[first]))
                        .relative(facing(base, Direction.Axis.values()[second]));
                BlockState cornerState = StarwireEdges.loaded(level, corner);
                if (!StarwireEdges.open(level, corner, cornerState)) continue;
                int edgeAtCorner = EdgeStrip.edge(
                        facing(base, Direction.Axis.values()[first]).getOpposite(),
                        facing(base, Direction.Axis.values()[second]).getOpposite());
                // A corner that already carries the rail bridging those faces is not filled in.
                if ((StarwireAssembly.read(level, corner, cornerState)
                        & StarwireAssembly.seam(edgeAtCorner)) != 0) continue;
                // Records the corner's octant, which is base with the remaining axis bit flipped.
                support2 |= 1 << (base ^ side);
                // A ridge needs both adjacent faces to carry an arm along the remaining axis.
                if ((arms[first] & arms[second] & side) != 0) ridge |= side;
            }
            // All three faces present with arms on all three axes make the joint solid.
            boolean solidized = present == 7 && face == 7;
            if (support2 == 0) {
                return new StarwireSurface.Join(vertex, 0,
                        ink.ordinal() * 2 + (lit ? 0 : 1), smooth, base);
            }
            // Seal marks the faces without rails, unless the joint is solid.
            int seal = solidized ? 0 : (7 ^ present);
            // Two or more fully framed faces also count as solid for the last argument.
            return new StarwireSurface.Join(vertex, support2,
                    ink.ordinal() * 2 + (lit ? 0 : 1), smooth, base, ridge, seal,
                    binding == cell.asLong() ? bindingEdge : -1,
                    solidized || Integer.bitCount(recess) >= 2);
        }
        // No mount face qualified.
        return null;
    }

    /**
     * Sets the bits of the three octants one axis step away. For example, octant 0 gives bits 1, 2
     * and 4, or 0x16.
     */
    private static int axisNeighbors(int octant) {
        return (1 << (octant ^ 1)) | (1 << (octant ^ 2)) | (1 << (octant ^ 4));
    }

    /**
     * Private constructor so the class is never instantiated.
     */
    private StarwireRail() {}
}
