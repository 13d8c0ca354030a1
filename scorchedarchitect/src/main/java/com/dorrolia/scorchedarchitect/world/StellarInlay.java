package com.dorrolia.scorchedarchitect.world;

import com.mojang.serialization.MapCodec;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.AttachFace;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.redstone.Orientation;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A thin starwire inlay mounted on a block face. Each of its four arms
 * stores a port mode; the network ({@link StarwireNetworks}) is notified
 * when the piece is placed, removed or its neighbours change.
 *
 * Arms are named in the block's own frame (left, right, forward, back),
 * derived from FACING and the attach face.
 */
public final class StellarInlay extends HorizontalDirectionalBlock implements StarwirePiece {
    private static final IntegerProperty LEFT = IntegerProperty.create("left", 0, 3);
    private static final IntegerProperty RIGHT = IntegerProperty.create("right", 0, 3);
    private static final IntegerProperty FORWARD = IntegerProperty.create("forward", 0, 3);
    private static final IntegerProperty BACK = IntegerProperty.create("back", 0, 3);
    /**
     * Index i here, index i of sides() and bit 1 << i of a face mask all name the same arm, so
     * reordering any one of them remaps arms.
     */
    private static final IntegerProperty[] PORTS = {LEFT, RIGHT, FORWARD, BACK};
    private static final EnumProperty<AttachFace> FACE = BlockStateProperties.ATTACH_FACE;

    private final Ink ink;
    private final boolean inverted;
    /** Whether this is the smooth variant of the inlay. */
    private final boolean smooth;
    public Ink ink() { return ink; }

    public boolean inverted() { return inverted; }
    public boolean smooth() { return smooth; }

    StellarInlay(Properties p, Ink ink, boolean inv) { this(p, ink, inv, false); }

    StellarInlay(Properties p, Ink ink, boolean inv, boolean smooth) {
        super(p);
        this.smooth = smooth;
        this.ink = ink;
        this.inverted = inv;
        registerDefaultState(defaultBlockState()
                .setValue(FACING, Direction.NORTH)
                .setValue(FACE, AttachFace.WALL)
                .setValue(LEFT, 0).setValue(RIGHT, 0)
                .setValue(FORWARD, 0).setValue(BACK, 0)
                .setValue(LIT, !inv));
    }

    @Override
    protected MapCodec<StellarInlay> codec() { return simpleCodec(p -> new StellarInlay(p, ink, inverted, smooth)); }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) {
        b.add(FACING, FACE, LEFT, RIGHT, FORWARD, BACK, LIT);
    }

    /** True for inlays and starwire panels. */
    static boolean surface(BlockState s) {
        return s.getBlock() instanceof StellarInlay || s.getBlock() instanceof StarwirePanel;
    }

    /** The outward normal of the face the piece is mounted on. */
    static Direction normal(BlockState s) {
        if (s.getBlock() instanceof StarwirePanel) return s.getValue(StarwirePanel.FACING);
        return switch (s.getValue(FACE)) {
            case WALL -> s.getValue(FACING);
            case CEILING -> Direction.DOWN;
            case FLOOR -> Direction.UP;
        };
    }

    /** When no connected arm lies off the given axis, the open arms along
     *  that axis are set to a plain connection; otherwise the state is
     *  returned unchanged. */
    static BlockState straightIfIsolated(BlockState state, Direction along) {
        Direction[] sides = sides(state);
        for (int i = 0; i < 4; i++)
            if (port(state, i) != 0 && sides[i].getAxis() != along.getAxis()) return state;
        for (int i = 0; i < 4; i++)
            if (sides[i].getAxis() == along.getAxis() && port(state, i) == 0)
                state = state.setValue(PORTS[i], 1);
        return state;
    }

    /** The same state with one arm reset to open. */
    static BlockState withoutArm(BlockState s, int arm) { return s.setValue(PORTS[arm], 0); }

    /** The port mode stored for one arm. */
    static int port(BlockState state, int arm) { return state.getValue(PORTS[arm]); }

    /**
     * The world directions of the four arms, in PORTS order:
     * left, right, forward, back.
     */
    static Direction[] sides(BlockState s) {
        Direction front = s.getValue(FACING);
        Direction right = front.getClockWise();
        Direction forward = switch (s.getValue(FACE)) {
            // On a wall the forward arm always points down.
            case WALL -> Direction.DOWN;
            case CEILING -> front.getOpposite();
            case FLOOR -> front;
        };
        // Left is the opposite of right. A floor piece facing NORTH gives {WEST, EAST, NORTH,
        // SOUTH}, a wall piece facing NORTH {WEST, EAST, DOWN, UP}, and a ceiling piece facing
        // NORTH {WEST, EAST, SOUTH, NORTH}.
        return new Direction[] {right.getOpposite(), right, forward, forward.getOpposite()};
    }

    /**
     * Re-mounts the state on the face with normal {@code n}. On floors and
     * ceilings FACING becomes EAST for a quarter turn and NORTH otherwise.
     */
    static BlockState faceState(BlockState s, Direction n, boolean quarterTurn) {
        AttachFace at = n == Direction.UP ? AttachFace.FLOOR
                : n == Direction.DOWN ? AttachFace.CEILING : AttachFace.WALL;
        // A wall piece faces out along its normal, while floor and ceiling pieces take FACING from
        // quarterTurn.
        Direction front = n.getAxis().isHorizontal() ? n : (quarterTurn ? Direction.EAST : Direction.NORTH);
        return s.setValue(FACE, at).setValue(FACING, front);
    }

    /** The automatic face part for this piece, with an extra flag when a
     *  floor or ceiling piece faces along the X axis. */
    static long encodeAuto(BlockState s) {
        Direction n = normal(s);
        // This flags floor and ceiling pieces whose FACING lies on the X axis, as faceState sets
        // for a quarter turn.
        boolean open = n.getAxis() == Direction.Axis.Y
                && s.getValue(FACING).getAxis() == Direction.Axis.X;
        return StarwireAssembly.facePart(n, open ? 0b110000 : 0b010000);
    }

    /**
     * Whether the piece routes along {@code arm}: always when its face is
     * automatic or holds exactly one arm bit; otherwise when the arm is
     * marked in the face bits, or the mask bridges it through the opposite
     * face or a seam.
     */
    static boolean allows(BlockState s, long mask, Direction arm) {
        Direction n = normal(s);
        int bits = StarwireAssembly.face(mask, n);
        // Bit 0b10000 marks an automatic face. Either that bit or a single manual arm bit lets
        // every arm route.
        if ((bits & 0b10000) != 0 || Integer.bitCount(bits & 0b01111) == 1) return true;
        Direction[] directions = sides(s);
        for (int i = 0; i < 4; i++) if (directions[i] == arm && (bits & 1 << i) != 0) return true;
        return StarwireAssembly.hasFace(mask, arm.getOpposite())
                || StarwireAssembly.hasSeam(mask, n.getOpposite(), arm);
    }

    /**
     * Keeps only the arms owned by {@code arm} among the installed arms and
     * resets the rest to open. A face with a single manual arm keeps the
     * state unchanged.
     */
    static BlockState ownedArm(BlockState state, int installed, int arm) {
        if (Integer.bitCount(installed & 0b01111) == 1 && (installed & 0b10000) == 0) return state;
        Direction[] directions = sides(state);
        for (int i = 0; i < 4; i++) {
            int owner = i;
            // With the auto bit set, every arm keeps itself as owner, so only index arm survives.
            // With no arm installed and no auto bit, every owner stays -1 and all four arms reset.
            if ((installed & 1 << owner) == 0 && (installed & 0b10000) == 0) {
                owner = -1;
                for (int j = 0; j < 4; j++)
                    if ((installed & 1 << j) != 0
                            && (owner < 0 || directions[j] == directions[i].getOpposite()))
                        owner = j; // prefer the installed arm opposite this one
            }
            // An arm owned by another index, or by none, is reset to open.
            if (owner != arm) state = state.setValue(PORTS[i], 0);
        }
        return state;
    }

    /**
     * Computes every arm's port mode from the part masks: internal bridges,
     * closed sides, and which arms this piece may use on a shared face.
     */
    static BlockState compose(BlockState s, BlockGetter w, BlockPos p, long mask, long material, long occupied) {
        Direction n = normal(s);
        Direction[] directions = sides(s);
        int installed = StarwireAssembly.face(material, n);
        boolean auto = (installed & 0b10000) != 0;
        for (int i = 0; i < 4; i++) {
            Direction arm = directions[i];
            // Bridged inside the block through the opposite face or a seam.
            boolean internal = StarwireAssembly.hasFace(mask, arm.getOpposite())
                    || StarwireAssembly.hasSeam(mask, n.getOpposite(), arm);
            // A lane on the opposite face counts when it runs along the normal.
            if (!internal && (mask & StarwireLane.face(arm.getOpposite())) != 0
                    && StarwireCover.entity(w, p) instanceof StarwireAssembly.Parts tracks)
                internal = tracks.laneAlong(arm.getOpposite()).getAxis() == n.getAxis();
            // The state's block must implement StarwirePiece, or this cast throws.
            boolean closed = StarwirePorts.closed(w, p, ((StarwirePiece) s.getBlock()).ink(), arm);
            int all = StarwireAssembly.face(occupied, n) & 0b11111;
            boolean own = (installed & 1 << i) != 0;
            boolean shared = Integer.bitCount(all) > 1;
            boolean openArm = (all & 1 << i) == 0;
            // An arm is usable when this piece installed it, when no other piece shares the face,
            // when this piece installed everything occupied there, or when nobody claims it and
            // this piece is automatic or single-armed.
            boolean available = own || !shared || (installed & 0b11111) == all
                    || (openArm && (auto || Integer.bitCount(installed & 0b01111) == 1));
            // Internal bridges take mode 1 without asking the router. Routing here always starts
            // from mode 0, not the stored value.
            int mode = available && !closed
                    ? (internal ? 1
                        : StarwireEdges.route(w, p, n, arm, 0, ((StarwirePiece) s.getBlock()).ink()))
                    : 0;
            boolean manual = shared && own && !closed;
            internal = internal && available && !closed;
            // A shared arm this piece installed stays at 1 even when routing finds nothing, unless
            // its side is closed.
            s = s.setValue(PORTS[i], mode != 0 ? mode : (internal || manual) ? 1 : 0);
        }
        return s;
    }

    @Override
    public boolean canBeReplaced(BlockState s, BlockPlaceContext c) {
        return StarwirePartItem.matches(s, c);
    }

    /**
     * Re-routes each arm from its current mode and asks the network to fit
     * the piece when a step is needed.
     */
    BlockState connect(BlockState s, BlockGetter l, BlockPos p) {
        Direction[] directions = sides(s);
        for (int i = 0; i < 4; i++) {
            // Unlike compose, each arm is routed from its current mode.
            int mode = StarwireEdges.route(l, p, normal(s), directions[i], s.getValue(PORTS[i]), ink);
            s = s.setValue(PORTS[i], mode);
        }
        // Fitting runs only on a ServerLevel. Any other reader just gets the re-routed state.
        if (l instanceof ServerLevel server && StarwireSteps.needed(l, p, s)) StarwireNetworks.fitting(server, p);
        return s;
    }

    @Override
    public void updateIndirectNeighbourShapes(BlockState state, LevelAccessor level, BlockPos pos, int flags, int limit) {
        // A non-positive limit stops the indirect update, and only server levels reach the
        // network.
        if (limit <= 0 || !(level instanceof ServerLevel server)) return;
        StarwireNetworks.checkLoaded(server, pos);
        StarwireEdges.updateDiagonals(server, pos);
    }

    @Override
    public BlockState updateShape(BlockState s, LevelReader level, ScheduledTickAccess ticks, BlockPos pos,
                                  Direction side, BlockPos other, BlockState neighbor, RandomSource random) {
        return connect(s, level, pos);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext c) {
        Direction d = StarwirePartItem.mount(c);
        // On floors and ceilings the piece faces the player.
        return connect(defaultBlockState()
                .setValue(FACE, d == Direction.UP ? AttachFace.FLOOR
                        : d == Direction.DOWN ? AttachFace.CEILING : AttachFace.WALL)
                .setValue(FACING, d.getAxis().isHorizontal() ? d : c.getHorizontalDirection().getOpposite()),
                c.getLevel(), c.getClickedPos());
    }

    @Override
    public BlockState rotate(BlockState s, Rotation r) {
        // Ports are kept in the block's own frame, so turning FACING turns the arms with it and no
        // port value moves.
        return s.setValue(FACING, r.rotate(s.getValue(FACING)));
    }

    @Override
    public BlockState mirror(BlockState s, Mirror m) {
        if (m == Mirror.NONE) return s;
        // Mirroring flips handedness, so the left and right arms swap while forward and back stay
        // put.
        return s.setValue(FACING, m.mirror(s.getValue(FACING)))
                .setValue(LEFT, s.getValue(RIGHT)).setValue(RIGHT, s.getValue(LEFT));
    }

    /**
     * Outline shapes cached per (attach face, facing, port set).
     */
    private static final ConcurrentMap<Integer, VoxelShape> SHAPES = new ConcurrentHashMap<>();

    @Override
    public VoxelShape getShape(BlockState s, BlockGetter l, BlockPos p, CollisionContext c) {
        int mask = 0;
        for (int i = 0; i < 4; i++) mask |= StarwireEdges.bits(s.getValue(PORTS[i]), i);
        // Key = FACE ordinal * 1024 + FACING index * 256 + arm mask. For example WALL (ordinal 1),
        // EAST and mask 5 give 1285. Keys stay distinct only while the mask is below 256.
        int i = s.getValue(FACE).ordinal() * 1024;
        int i1 = switch (s.getValue(FACING)) {
            case NORTH -> 0;
            case EAST -> 1;
            case SOUTH -> 2;
            case WEST -> 3;
            // FACING holds only horizontal values, so default is never reached.
            default -> 0;
        };
        int key = i + i1 * 256 + mask;
        // The lambda needs an effectively final copy, because mask is reassigned in the loop
        // above.
        int arms = mask;
        // Every input of outline (FACE, FACING and the mask) is in the key, so the shape cached
        // for the first state with a key serves every state sharing it.
        return SHAPES.computeIfAbsent(key, (unused) -> outline(s, arms));
    }

    /** The outline: the center piece, each connected arm, and the extra box
     *  for arms in mode 3 or 2. */
    private static VoxelShape outline(BlockState s, int mask) {
        Direction normal = normal(s);
        Direction[] dirs = sides(s);
        VoxelShape shape = piece(normal, null);
        for (int i = 0; i < 4; i++) {
            int mode = StarwireEdges.port(mask, i);
            if (mode == 0) continue;
            Direction arm = dirs[i];
            shape = Shapes.or(shape, piece(normal, arm));
            // Modes 2 and 3 add a box beside the arm strip, while mode 1 draws only the strip.
            if (mode == 3 || mode == 2) {
                double[] lo = {5, 5, 5}, hi = {11, 11, 11};
                int a = arm.getAxis().ordinal(), n = normal.getAxis().ordinal();
                boolean positive = arm.getAxisDirection() == Direction.AxisDirection.POSITIVE;
                if (mode == 3) {
                    // a full-height strip at the arm's edge of the block
                    lo[a] = positive ? 13.5 : 0.0; hi[a] = positive ? 16.0 : 2.5;
                    lo[n] = 0; hi[n] = 16;
                } else {
                    // a flat piece reaching past the block edge
                    lo[a] = positive ? 16.0 : -2.5; hi[a] = positive ? 18.5 : 0.0;
                    boolean up = normal.getAxisDirection() == Direction.AxisDirection.POSITIVE;
                    lo[n] = up ? 0 : 13.5; hi[n] = up ? 2.5 : 16;
                }
                shape = Shapes.or(shape, Block.box(lo[0], lo[1], lo[2], hi[0], hi[1], hi[2]));
            }
        }
        return shape;
    }

    /** One strip of the outline: the center piece, or one arm out to the block edge. */
    private static VoxelShape piece(Direction normal, Direction arm) {
        double[] lo = {5, 5, 5}, hi = {11, 11, 11}; // centered, flat against the mounting face
        int axis = normal.getAxis().ordinal();
        // A positive normal puts the piece on the block's low side, such as y 0 to 2.5 for UP. A
        // negative one puts it at 13.5 to 16.
        if (normal.getAxisDirection() == Direction.AxisDirection.POSITIVE) { lo[axis] = 0; hi[axis] = 2.5; }
        else { lo[axis] = 13.5; hi[axis] = 16; }
        if (arm != null) {
            int a = arm.getAxis().ordinal();
            // An arm runs from the 5 to 11 center out to the block edge on its side.
            if (arm.getAxisDirection() == Direction.AxisDirection.POSITIVE) { lo[a] = 11; hi[a] = 16; }
            else { lo[a] = 0; hi[a] = 5; }
        }
        return Block.box(lo[0], lo[1], lo[2], hi[0], hi[1], hi[2]);
    }

    @Override public boolean isSignalSource(BlockState s) { return true; }

    @Override
    public int getSignal(BlockState s, BlockGetter world, BlockPos p, Direction side) {
        // The piece emits 15 only while LIT equals inverted. The default state sets LIT to !inv,
        // so it emits nothing.
        return s.getValue(LIT) == inverted() ? 15 : 0;
    }

    @Override
    public void neighborChanged(BlockState s, Level level, BlockPos p, Block block, Orientation o, boolean moving) {
        // Changes from other starwire pieces are left to the network itself.
        if (level instanceof ServerLevel server && !(block instanceof StarwirePiece))
            StarwireNetworks.changed(server, p, false);
    }

    @Override
    public void onPlace(BlockState s, Level level, BlockPos p, BlockState old, boolean moving) {
        super.onPlace(s, level, p, old, moving);
        // Only a change of block notifies the network. A state change of an inlay already here
        // does not.
        if (level instanceof ServerLevel server && !old.is(s.getBlock()))
            StarwireNetworks.changed(server, p, true);
    }

    @Override
    public void affectNeighborsAfterRemoval(BlockState s, ServerLevel level, BlockPos p, boolean moving) {
        super.affectNeighborsAfterRemoval(s, level, p, moving);
        StarwireNetworks.changed(level, p, true);
    }
}
