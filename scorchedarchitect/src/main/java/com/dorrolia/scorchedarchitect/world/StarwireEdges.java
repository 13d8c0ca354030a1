package com.dorrolia.scorchedarchitect.world;

import java.util.ArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Static rules deciding which starwire pieces connect and how their ports route.
 */
final class StarwireEdges {
    /** Port modes reported by {@link #route}. */
    static final int NONE = 0;
    static final int FLAT = 1;
    static final int LIP = 2;
    static final int RISER = 3;

    /** The two-bit port mode of side {@code bit}: low bit at {@code bit}, high bit at {@code bit + 4}. */
    static int port(int face, int bit) {
        // Side 1 of 0x22 reads bit 1 as the low bit and bit 5 as the high bit, giving 3, {@link
        // #RISER}.
        return face >> bit & 1 | (face >> bit + 4 & 1) << 1;
    }

    /** Spreads a two-bit port mode onto the positions of side {@code bit}; the inverse of {@link #port}. */
    static int bits(int mask, int bit) {
        // bits(3, 1) gives 0x22. Only the two low bits of mask are used.
        return (mask & 1) << bit | (mask >> 1 & 1) << bit + 4;
    }

    /** A starwire cube of the given ink. */
    static boolean cube(BlockState state, StarwirePiece.Ink ink) {
        // Null, meaning not loaded, is never a cube.
        return state != null && state.getBlock() instanceof StarwireCube cube && cube.ink() == ink;
    }

    /** A surface strip of the same ink pointing out through the given face. */
    static boolean strip(BlockState state, Direction face, StarwirePiece.Ink ink) {
        return state != null && StellarInlay.surface(state)
                && ((StarwirePiece) state.getBlock()).ink() == ink
                && StellarInlay.normal(state) == face;
    }

    /**
     * Whether the block at {@code pos} offers a surface strip of {@code ink} with normal {@code face} to the
     * piece at {@code cube}. Assemblies are judged by their installed lanes and face sockets.
     */
    static boolean stripAt(BlockGetter level, BlockPos cube, BlockPos pos, BlockState state, Direction face, StarwirePiece.Ink ink) {
        // A closed port between the two cells rejects before any shape or lane is inspected.
        if (!StarwirePorts.allows(level, cube, pos, ink))
            return false;

        if (state != null && state.getBlock() instanceof StarwireAssembly host) {
            long mask = StarwireAssembly.colorMask(level, pos, state, ink);
            int existing = StarwireAssembly.face(mask, face);
            if ((mask & StarwireLane.face(face)) != 0L && StarwireCover.entity(level, pos) instanceof StarwireAssembly.Parts existingParts) {
                // Cells one step along the lane and one step along the normal, level across the lane.
                Direction lane = existingParts.laneAlong(face);
                // Offsets of the asking piece from this assembly. Each test below compares them
                // per axis.
                int dx = cube.getX() - pos.getX();
                int dy = cube.getY() - pos.getY();
                int dz = cube.getZ() - pos.getZ();
                // Both offsets must be exactly 1. A cell two steps along the lane does not
                // qualify.
                if (Math.abs(lane.getAxis().choose(dx, dy, dz)) == 1
                        && Math.abs(face.getAxis().choose(dx, dy, dz)) == 1
                        && EdgeStrip.axis(face, lane).getAxis().choose(dx, dy, dz) == 0)
                    return true;
                // Both neighbors along the lane axis.
                if (cube.equals(pos.relative(lane)) || cube.equals(pos.relative(lane.getOpposite())))
                    return true;
                // Cells across the lane and behind the face, reached by a lane that turns toward them.
                Direction across = EdgeStrip.axis(face, lane);
                // Requires one step across the lane plus one step behind the face, on either side.
                for (Direction start : new Direction[] {across, across.getOpposite()}) {
                    if (cube.equals(pos.relative(start).relative(face.getOpposite())))
                        for (StarwireLane own : existingParts.localLanes())
                            if (own.normal() == face
                                    && ((StarwirePiece) own.material().getBlock()).ink() == ink
                                    && StarwireLead.turnsTo(level, pos, own, start))
                                return true;
                }
                // Neighbors across the lane, reached by a lane with a side exit toward them.
                if (cube.equals(pos.relative(across)) || cube.equals(pos.relative(across.getOpposite()))) {
                    // The cube is known to be on one of the two across neighbors, so this picks
                    // which.
                    Direction side = cube.equals(pos.relative(across)) ? across : across.getOpposite();
                    for (StarwireLane hosted : existingParts.localLanes())
                        if (hosted.normal() == face
                                && ((StarwirePiece) hosted.material().getBlock()).ink() == ink
                                && StarwireLead.sideExit(level, pos, hosted, side))
                            return true;
                }
            }
            // The low four bits are per-side and indexed like the sides array below. 0x10 is a
            // fifth flag. None set means this face offers nothing.
            if ((existing & 0x1f) == 0)
                return false;

            // The face is shared with other pieces: decide by panels and by the side the cube approaches from.
            long discovered = StarwireAssembly.read(level, pos, state);
            int partial = StarwireAssembly.face(discovered, face) & 0x1f;
            // When the discovered bits are a single side, or already equal the full face bits, the
            // face is accepted outright.
            if (Integer.bitCount(partial) != 1 && partial != (existing & 0x1f)) {
                // A panel of this ink on the face accepts from any side.
                if (StarwireCover.entity(level, pos) instanceof StarwireAssembly.Parts parts
                        && StarwireAssembly.hasFace(parts.panelMask(ink), face))
                    return true;
                // Sides come from the inlay placed on this face, so index i matches bit i of
                // existing and partial.
                Direction[] sides = StellarInlay.sides(StellarInlay.faceState(
                        host.inlay.get().defaultBlockState(), face, false));
                for (int i = 0; i < 4; i++) {
                    Direction side = sides[i];
                    // Positive only when the cube lies toward this side. With side EAST and the
                    // cube at offset (1, -1, 0), dot is 1.
                    int dot = (cube.getX() - pos.getX()) * side.getStepX()
                            + (cube.getY() - pos.getY()) * side.getStepY()
                            + (cube.getZ() - pos.getZ()) * side.getStepZ();
                    if (dot <= 0)
                        continue;

                    // Accept if the face claims this side, or if the face is flagged or has a
                    // single side and the discovered bits lack this one.
                    if ((existing & 1 << i) != 0
                            || ((existing & 0x10) != 0 || Integer.bitCount(existing & 0xf) == 1)
                                    && (partial & 1 << i) == 0)
                        return true;
                }
                // Otherwise only the cell directly behind the face connects.
                return pos.relative(face.getOpposite()).equals(cube);
            }
            return true;
        }

        return strip(state, face, ink);
    }

    /**
     * The state at {@code pos}, read through the cover; null when the chunk holding it is not loaded.
     */
    static BlockState loaded(BlockGetter level, BlockPos pos) {
        // A cover entry takes precedence over the world state.
        StarwireCover.Entry entry = StarwireCover.at(level, pos);
        if (entry != null)
            return entry.state;
        if (level instanceof ServerLevel serverLevel) {
            // getChunkNow never loads a chunk. The shift floors, so x = -17 maps to chunk -2.
            LevelChunk chunk = serverLevel.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4);
            return chunk == null ? null : chunk.getBlockState(pos);
        }
        // Other readers report an unloaded position as null rather than a default state.
        if (level instanceof LevelReader reader && !reader.hasChunkAt(pos))
            return null;
        return level.getBlockState(pos);
    }

    /** Passable: a starwire piece other than a cube, or a block without collision. */
    static boolean open(BlockGetter level, BlockPos pos, BlockState state) {
        // Null is never open. Any non-cube starwire piece counts as passable whatever its shape.
        return state != null && ((state.getBlock() instanceof StarwirePiece) && !(state.getBlock() instanceof StarwireCube)
                || state.getCollisionShape(level, pos).isEmpty());
    }

    /** A loaded state with a sturdy or full face on {@code side}. */
    private static boolean backing(BlockGetter level, BlockPos pos, BlockState state, Direction side) {
        // Either a sturdy face or a full collision face counts. Null never backs.
        return state != null && (state.isFaceSturdy(level, pos, side)
                || Block.isFaceFull(state.getCollisionShape(level, pos), side));
    }

    /** {@link #stripAt}, limited to crossings that {@link StarwireSteps#crossFits} allows. */
    private static boolean routeStripAt(BlockGetter level, BlockPos cube, Direction face, BlockPos pos,
            BlockState state, Direction side, StarwirePiece.Ink ink) {
        return StarwireSteps.crossFits(level, cube, face, pos, side)
                && stripAt(level, cube, pos, state, side, ink);
    }

    /**
     * The port mode of the strip at {@code cube} with normal {@code face} toward {@code plane}: {@link #NONE},
     * {@link #FLAT} to the neighbor, {@link #LIP} down around the edge or {@link #RISER} up a wall. When a
     * block needed for the answer is not loaded, {@code previous} is returned.
     */
    static int route(BlockGetter level, BlockPos cube, Direction face, Direction plane, int previous, StarwirePiece.Ink ink) {
        // A closed port returns NONE before any lookup, so it never falls back to previous.
        if (StarwirePorts.closed(level, cube, ink, plane))
            return NONE;

        // A non-negative answer from the step rules wins. Negative means they made no decision.
        int step = StarwireSteps.route(level, cube, face, plane, ink);
        if (step >= 0)
            return step;

        BlockPos target = cube.relative(plane);
        BlockPos above = cube.relative(face);
        BlockPos under = cube.relative(face.getOpposite());
        BlockState neighbor = loaded(level, target);
        BlockState raised = loaded(level, above);
        // An unloaded cell keeps the last mode, so a link is not dropped while chunks load.
        if (neighbor == null || raised == null)
            return previous;

        // The checks below run in order FLAT, RISER, LIP, and the first match wins.
        Direction inward = plane.getOpposite();
        // An edge strip in the neighbor cell that runs along this face and back toward the cube.
        for (BlockState candidate : StarwireAssembly.pieces(level, target, neighbor)) {
            if (candidate.getBlock() instanceof EdgeStrip path && path.ink() == ink
                    && EdgeStrip.hasSide(candidate, face.getOpposite())
                    && EdgeStrip.hasSide(candidate, plane.getOpposite()))
                if (StarwirePorts.allows(level, cube, target, ink)
                        && StarwireSteps.edgeFits(level, cube, face, plane, target,
                                candidate.getValue(EdgeStrip.EDGE)))
                    return FLAT;
        }
        // A same-plane strip or a cube of this ink in the neighbor cell is a flat link.
        if (routeStripAt(level, cube, face, target, neighbor, face, ink)
                || cube(neighbor, ink) && StarwirePorts.allows(level, cube, target, ink))
            return FLAT;
        // A strip on the neighbor's inner wall, resting on a backed face below it.
        if (routeStripAt(level, cube, face, target, neighbor, inward, ink)) {
            BlockPos corner = target.relative(face.getOpposite());
            if (backing(level, corner, loaded(level, corner), face))
                return FLAT;
        }
        // Climbing a wall formed by the neighbor.
        if (routeStripAt(level, cube, face, above, raised, inward, ink) && backing(level, target, neighbor, inward))
            return RISER;
        // Needed only for the second riser check, which sits above the neighbor.
        BlockState high = loaded(level, target.relative(face));
        if (high == null)
            return previous;
        if (routeStripAt(level, cube, face, target.relative(face), high, face, ink)
                && open(level, above, raised) && backing(level, target, neighbor, inward))
            return RISER;
        // A solid neighbor blocks both the riser above and the wrap down.
        if (!open(level, target, neighbor))
            return NONE;
        BlockState drop = loaded(level, under.relative(plane));
        if (drop == null)
            return previous;
        BlockPos lands = under.relative(plane);
        // Wrapping down around the edge onto the face below.
        if (routeStripAt(level, cube, face, lands, drop, plane, ink))
            return face.getAxis().ordinal() < plane.getAxis().ordinal() ? LIP : FLAT;

        BlockState low = loaded(level, under);
        if (low == null)
            return previous;
        if (routeStripAt(level, cube, face, under.relative(plane), drop, face, ink)
                && backing(level, under, low, plane))
            return LIP;
        // A cube of this ink diagonally below still links flat.
        return cube(drop, ink) && StarwirePorts.allows(level, cube, lands, ink) ? FLAT : NONE;
    }

    /**
     * Link bits of a cube at {@code cube}, one per entry of {@code sides}. Sides whose neighbors are not loaded
     * keep their bits from {@code recorded}.
     */
    static int cubeLinks(BlockGetter level, BlockPos cube, int recorded, Direction[] sides, StarwirePiece.Ink ink) {
        // sides must hold six entries. Bit i of the result belongs to sides[i].
        BlockState[] near = new BlockState[6];
        int mask = 0;
        for (int i = 0; i < 6; i++) {
            Direction side = sides[i];
            near[i] = loaded(level, cube.relative(side));
            if (near[i] == null) {
                // Unknown neighbors keep their recorded link.
                mask |= recorded & 1 << i;
                continue;
            }
            // A closed port leaves the bit clear even if a matching piece sits there.
            if (!StarwirePorts.allows(level, cube, cube.relative(side), ink))
                continue;

            if (cube(near[i], ink))
                mask |= 1 << i;

            // Edge strips and surface strips in the neighbor cell link this side and the sides they reach.
            for (BlockState piece : StarwireAssembly.pieces(level, cube.relative(side), near[i])) {
                if (piece.getBlock() instanceof EdgeStrip strip && strip.ink() == ink) {
                    Direction[] edge = EdgeStrip.EDGES[piece.getValue(EdgeStrip.EDGE)];
                    // The edge strip links this side if it touches back toward the cube or runs
                    // with its across axis along this side.
                    if (EdgeStrip.hasSide(piece, side.getOpposite()) || EdgeStrip.axis(edge[0], edge[1]).getAxis() == side.getAxis()) {
                        mask |= 1 << i;
                        for (int j = 0; j < 6; j++)
                            if (sides[j].getAxis() != side.getAxis() && EdgeStrip.hasSide(piece, sides[j]))
                                mask |= 1 << j;
                    }
                }

                // A surface strip facing straight back at the cube does not link. One standing
                // perpendicular also links the side opposite its normal.
                if (StellarInlay.surface(piece) && ((StarwirePiece) piece.getBlock()).ink() == ink
                        && StellarInlay.normal(piece) != side.getOpposite()) {
                    mask |= 1 << i;
                    Direction normal = StellarInlay.normal(piece);
                    if (normal.getAxis() != side.getAxis())
                        for (int j = 0; j < 6; j++)
                            if (sides[j] == normal.getOpposite())
                                mask |= 1 << j;
                }
            }
        }
        // A strip in a diagonal cell links the side it faces away from, past an open neighbor.
        for (int i = 0; i < 6; i++)
            for (int j = i + 1; j < 6; j++)
                if (sides[i].getAxis() != sides[j].getAxis()
                        && !cube(near[i], ink) && !cube(near[j], ink)
                        && (open(level, cube.relative(sides[i]), near[i]) || open(level, cube.relative(sides[j]), near[j]))) {
                    BlockPos stripAt = cube.relative(sides[i]).relative(sides[j]);
                    BlockState strip = loaded(level, stripAt);
                    int both = 1 << i | 1 << j;
                    // An unloaded diagonal keeps both recorded bits of the pair.
                    if (strip == null) {
                        mask |= recorded & both;
                        continue;
                    }
                    if (StarwirePorts.allows(level, cube, cube.relative(sides[i]).relative(sides[j]), ink))
                        if (!cube(strip, ink)) {
                            // Only one of the two sides is taken: a strip facing sides[i] links j,
                            // otherwise one facing sides[j] links i.
                            if (stripAt(level, cube, cube.relative(sides[i]).relative(sides[j]), strip, sides[i], ink))
                                mask |= 1 << j;
                            else if (stripAt(level, cube, cube.relative(sides[i]).relative(sides[j]), strip, sides[j], ink))
                                mask |= 1 << i;
                        }
                }
        return mask;
    }

    /** Refreshes the connections of the starwire pieces diagonal to {@code pos}. */
    static void updateDiagonals(ServerLevel level, BlockPos pos) {
        for (Direction x : Direction.values()) {
            for (Direction y : Direction.values()) {
                // A strict axis order visits each of the 12 edge-diagonal cells once.
                if (x.getAxis().ordinal() < y.getAxis().ordinal()) {
                    BlockPos diagonal = pos.relative(x).relative(y);
                    BlockState state = loaded(level, diagonal);
                    if (state != null && state.getBlock() instanceof StarwirePiece)
                        StellarConnections.update(level, diagonal);
                }
            }
        }
    }

    /**
     * Whether two starwire pieces carry {@code ink} to each other. Assemblies are checked piece by piece;
     * single pieces must pass the connection rules and physically touch.
     */
    static boolean touches(BlockGetter level, BlockPos highPos, BlockState high,
            BlockPos lowPos, BlockState low, StarwirePiece.Ink ink) {
        if (!StarwirePorts.allows(level, highPos, lowPos, ink))
            return false;

        if (high.getBlock() instanceof StarwirePiece && low.getBlock() instanceof StarwirePiece) {
            // 262143 sets all 18 low bits, so every island bit is accepted.
            if ((high.getBlock() instanceof StarwireAssembly || low.getBlock() instanceof StarwireAssembly))
                return betweenPieces(level, highPos, high, 262143,
                        lowPos, low, 262143, ink);
            if (!betweenSimple(level, highPos, high, lowPos, low, ink))
                return false;
            // The rules passing is not enough. The two shapes must also touch.
            return physical(level, highPos, high, lowPos, low);
        }
        return false;
    }

    /**
     * Whether any piece of {@code high} whose island bit lies in {@code highMask} connects to any piece of
     * {@code low} whose island bit lies in {@code lowMask}.
     */
    static boolean betweenPieces(BlockGetter level, BlockPos highPos, BlockState high, int highMask,
            BlockPos lowPos, BlockState low, int lowMask, StarwirePiece.Ink ink) {
        for (BlockState highPart : StarwireAssembly.pieces(level, highPos, high))
            for (BlockState lowPart : StarwireAssembly.pieces(level, lowPos, low)) {
                int highBit = StarwireIslands.bit(highPart);
                int lowBit = StarwireIslands.bit(lowPart);
                // Both pieces must reach toward each other, not just one.
                if ((highBit & highMask) != 0 && (lowBit & lowMask) != 0
                        && reaches(level, highPos, high, highPart, lowPos)
                        && reaches(level, lowPos, low, lowPart, highPos)
                        && touches(level, highPos, highPart, lowPos, lowPart, ink))
                    return true;
            }
        return false;
    }

    /** The shape of this piece of the cell; inside an assembly, only the models and lanes of the piece. */
    private static VoxelShape physicalShape(BlockGetter level, BlockPos pos, BlockState part) {
        // Models match by block and island bit. Lanes match when the bit for their normal's
        // ordinal is set.
        if (StarwireCover.state(level, pos).getBlock() instanceof StarwireAssembly
                && StarwireCover.entity(level, pos) instanceof StarwireAssembly.Parts parts) {
            VoxelShape shape = Shapes.empty();
            int bit = StarwireIslands.bit(part);
            for (BlockState piece : parts.models())
                if (piece.getBlock() == part.getBlock() && StarwireIslands.bit(piece) == bit)
                    shape = Shapes.or(shape, parts.layerShape(piece, level, pos, CollisionContext.empty()));
            for (StarwireLane lane : parts.lanes())
                if (lane.material().getBlock() == part.getBlock() && (bit & 1 << lane.normal().ordinal()) != 0)
                    shape = Shapes.or(shape, parts.laneShape(lane));
            return shape;
        }
        return part.getShape(level, pos);
    }

    /** Whether the shapes of the two pieces touch, within a tolerance of 1e-5. */
    private static boolean physical(BlockGetter level, BlockPos highPos, BlockState high, BlockPos lowPos, BlockState low) {
        VoxelShape a = physicalShape(level, highPos, high);
        VoxelShape b = physicalShape(level, lowPos, low);
        // Offset that moves the low shape into the high piece's coordinates.
        int ox = lowPos.getX() - highPos.getX();
        int oy = lowPos.getY() - highPos.getY();
        int oz = lowPos.getZ() - highPos.getZ();
        // An empty shape never touches anything.
        if (a.isEmpty() || b.isEmpty())
            return false;
        // Cheap rejection on the overall bounds before comparing individual boxes.
        if (!a.bounds().intersects(b.bounds().move(ox, oy, oz).inflate(1e-5)))
            return false;
        ArrayList<AABB> bList = new ArrayList<>();
        for (AABB box : b.toAabbs())
            bList.add(box.move(ox, oy, oz).inflate(1e-5));
        for (AABB box : a.toAabbs())
            for (AABB other : bList)
                if (box.intersects(other)) {
                    return true;
                }
        return false;
    }

    /** Connection rules for two single pieces of {@code ink}. */
    private static boolean betweenSimple(BlockGetter level, BlockPos highPos, BlockState high, BlockPos lowPos, BlockState low,
            StarwirePiece.Ink ink) {
        StarwirePiece highBlock = (StarwirePiece) high.getBlock();
        StarwirePiece lowBlock = (StarwirePiece) low.getBlock();
        if (highBlock.ink() != ink || lowBlock.ink() != ink)
            return false;

        if (StellarInlay.surface(high) && StellarInlay.surface(low)
                && !StarwireSteps.crossFits(level, highPos, StellarInlay.normal(high), lowPos, StellarInlay.normal(low)))
            return false;
        // A non-null answer from the step rules is final. Null falls through to the rules below.
        Boolean curve = StarwireSteps.touches(level, highPos, high, lowPos, low, ink);
        if (curve != null)
            return curve;

        StarwirePiece.Ink color = highBlock.ink();
        int dx = lowPos.getX() - highPos.getX();
        int dy = lowPos.getY() - highPos.getY();
        int dz = lowPos.getZ() - highPos.getZ();
        // Manhattan distance. (1, 1, 0) gives 2 and passes; (1, 1, 1) gives 3 and the same cell
        // gives 0, and both are rejected.
        int distance = Math.abs(dx) + Math.abs(dy) + Math.abs(dz);
        if (distance < 1 || distance > 2)
            return false;

        if (high.getBlock() instanceof StarwirePanel && low.getBlock() instanceof StarwirePanel) {
            Direction hi = StellarInlay.normal(high);
            Direction lo = StellarInlay.normal(low);
            // Same-facing panels side by side in one plane, or opposite-facing panels back to back.
            if (hi == lo && distance == 1 && dx * hi.getStepX() + dy * hi.getStepY() + dz * hi.getStepZ() == 0)
                return true;
            if (hi == lo.getOpposite() && lowPos.equals(highPos.relative(hi.getOpposite())))
                return true;
        }

        if (!(high.getBlock() instanceof EdgeStrip) && !(low.getBlock() instanceof EdgeStrip)) {
            // Two cubes connect only face to face.
            if (cube(high, color) && cube(low, color))
                return distance == 1;

            // Swaps so the strip is high. Going through touches re-runs the port and contact
            // checks.
            if (cube(high, color))
                return touches(level, lowPos, low, highPos, high, ink);

            Direction normal = StellarInlay.normal(high);
            // A cube directly behind the strip.
            if (cube(low, color) && highPos.relative(normal.getOpposite()).equals(lowPos))
                return true;
            // Otherwise the strip reaches through its ports, by the mode each one reports.
            for (Direction face : Direction.values()) {
                if (face.getAxis() != normal.getAxis()) {
                    BlockPos base = highPos.relative(face);
                    // previous is NONE here, so an unloaded block gives no port.
                    int port = route(level, highPos, normal, face, 0, ink);
                    if (port == NONE)
                        continue;
                    if (lowPos.equals(base) && (cube(low, color) || strip(low, normal, ink) || strip(low, face.getOpposite(), ink)))
                        return true;
                    if (lowPos.equals(highPos.relative(normal)) && port == RISER && strip(low, face.getOpposite(), ink))
                        return true;
                    if (lowPos.equals(base.relative(normal)) && port == RISER && strip(low, normal, ink))
                        return true;
                    if (lowPos.equals(base.relative(normal.getOpposite())) && (cube(low, color) || strip(low, face, ink) || strip(low, normal, ink)))
                        return true;
                }
            }

            return false;
        }

        if (high.getBlock() instanceof EdgeStrip && low.getBlock() instanceof EdgeStrip)
            return StarwireRail.meet(level, highPos, high.getValue(EdgeStrip.EDGE), lowPos, low.getValue(EdgeStrip.EDGE));

        if (!(high.getBlock() instanceof EdgeStrip))
            return touches(level, lowPos, low, highPos, high, ink);

        // An edge strip below and beside a surface strip whose port wraps down to it.
        if (distance == 2 && StellarInlay.surface(low)) {
            Direction normal = StellarInlay.normal(low);
            for (Direction face : EdgeStrip.DIR) {
                if (face.getAxis() != normal.getAxis()
                        && lowPos.relative(normal.getOpposite()).relative(face).equals(highPos)
                        && EdgeStrip.hasSide(high, normal)
                        && EdgeStrip.hasSide(high, face.getOpposite())
                        && StarwireSteps.edgeFits(level, lowPos, normal, face, highPos, high.getValue(EdgeStrip.EDGE))
                        && route(level, lowPos, normal, face, 0, ink) == LIP)
                    return true;
            }
        }

        if (distance != 1)
            return false;

        Direction offset = null;
        for (Direction dir : Direction.values())
            if (highPos.relative(dir).equals(lowPos))
                offset = dir;

        if (offset == null)
            return false;

        Direction[] edge = EdgeStrip.EDGES[high.getValue(EdgeStrip.EDGE)];
        Direction across = EdgeStrip.axis(edge[0], edge[1]);
        // A cube connects along the strip's across axis or on a side the strip touches.
        if (low.getBlock() instanceof StarwireCube)
            return offset.getAxis() == across.getAxis() || EdgeStrip.hasSide(high, offset);

        // The surface strip must lie on both the strip side matching its back and the side toward
        // it.
        if (StellarInlay.surface(low))
            return EdgeStrip.hasSide(high, StellarInlay.normal(low).getOpposite())
                    && EdgeStrip.hasSide(high, offset)
                    && StarwireSteps.edgeFits(level, lowPos, StellarInlay.normal(low), offset.getOpposite(), highPos, high.getValue(EdgeStrip.EDGE));

        return false;
    }

    /**
     * Whether a surface piece of the assembly at {@code cube} reaches toward {@code other}; pieces of other
     * blocks, and non-surface pieces, always do.
     */
    static boolean reaches(BlockGetter level, BlockPos cube, BlockState source, BlockState part, BlockPos other) {
        // Pieces of other blocks, and non-surface pieces, are not limited here.
        if (!(source.getBlock() instanceof StarwireAssembly) || !StellarInlay.surface(part))
            return true;

        return stripAt(level, other, cube, source, StellarInlay.normal(part),
                ((StarwirePiece) part.getBlock()).ink());
    }

    private StarwireEdges() {
    }
}
