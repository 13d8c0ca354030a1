/*
 * Gives each horizontal decoration block its outline and collision shapes. The constructor
 * precomputes one shape per block state: it builds a key from the profile plus the subclass's
 * variant string, fetches that key's boxes from ArchitecturalGeometry, and turns each box
 * clockwise a quarter turn per step from NORTH to the state's facing. Subclasses declare extra
 * state properties and choose the variant. Most subclasses also override connected(), which
 * recomputes the properties that depend on neighbours. It runs from placement and again from
 * updateShape on every neighbour change, so the stored shape follows the connection state.
 */
package com.dorrolia.scorchedarchitect.world;

import com.google.common.collect.UnmodifiableIterator;
import com.mojang.serialization.MapCodec;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.AttachFace;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.block.state.properties.StairsShape;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Horizontal decoration block whose shapes are precomputed for every state
 * from the profile's geometry boxes, rotated to the state's facing.
 */
abstract class ArchitecturalBlock extends HorizontalDirectionalBlock {
    /**
     * Prefix of every geometry key. Each codec passes it back into the constructor, so a decoded
     * block rebuilds the same shapes.
     */
    final String profile;
    /**
     * Holds exactly one entry per possible state, filled only in the constructor; getShape and
     * getCollisionShape both read from it and never compute shapes themselves.
     */
    private final Map<BlockState, VoxelShape> shapes = new HashMap<>();

    ArchitecturalBlock(BlockBehaviour.Properties properties, String profile) {
        // The shapes are partial boxes, so the block is marked as not occluding, which keeps
        // neighbouring faces rendered.
        super(properties.noOcclusion());
        this.profile = profile;
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
        // stateDefinition already holds the subclass's properties here, because the Block
        // constructor builds it. variant() is therefore called while the superclass constructor is
        // still running, so overrides may use only the state passed in and no subclass instance
        // fields.
        for (BlockState state : stateDefinition.getPossibleStates()) {
            // FACING is horizontal, so default covers only NORTH: boxes are taken as north-facing,
            // and each turn rotates them a quarter clockwise seen from above.
            int quarterTurns = switch (state.getValue(FACING)) {
                case EAST -> 1;
                case SOUTH -> 2;
                case WEST -> 3;
                default -> 0;
            };
            VoxelShape shape = Shapes.empty();
            // Each box is read as {x1, y1, z1, x2, y2, z2} in sixteenths of a block, the units
            // Block.box expects.
            for (double[] b : ArchitecturalGeometry.boxes(profile + "_" + variant(state))) {
                double x1 = b[0];
                double z1 = b[2];
                double x2 = b[3];
                double z2 = b[5];
                // Worked turn for EAST (one step): the north strip x 0..16, z 0..4 becomes x
                // 16-4=12..16-0=16 and z 0..16, which is the east strip. Heights b[1] and b[4] are
                // never changed.
                for (int r = 0; r < quarterTurns; r++) {
                    double oldX1 = x1;
                    double oldX2 = x2;
                    x1 = 16 - z2;
                    x2 = 16 - z1;
                    z1 = oldX1;
                    z2 = oldX2;
                }
                shape = Shapes.or(shape, Block.box(x1, b[1], z1, x2, b[4], z2));
            }
            // Boxes are unioned one by one and then optimized once, so each state stores a single
            // merged shape.
            shapes.put(state, shape.optimize());
        }
    }

    /**
     * Must return a name for which ArchitecturalGeometry has boxes under profile + "_" + name, for
     * every state the subclass defines.
     */
    abstract String variant(BlockState state);
    /**
     * Default leaves the state unchanged, which suits blocks with no neighbour-dependent
     * properties.
     */
    BlockState connected(BlockState state, BlockGetter level, BlockPos pos) { return state; }

    @Override public VoxelShape getShape(BlockState s, BlockGetter l, BlockPos p, CollisionContext c) { return shapes.get(s); }
    @Override public VoxelShape getCollisionShape(BlockState s, BlockGetter l, BlockPos p, CollisionContext c) { return shapes.get(s); }
    /**
     * rotate and mirror change only FACING here; subclasses with left/right properties also swap
     * those when mirroring.
     */
    @Override public BlockState rotate(BlockState s, Rotation rotation) { return s.setValue(FACING, rotation.rotate(s.getValue(FACING))); }
    @Override public BlockState mirror(BlockState s, Mirror mirror) { return s.setValue(FACING, mirror.mirror(s.getValue(FACING))); }
    @Override public BlockState getStateForPlacement(BlockPlaceContext ctx) {
        // Opposite of the player's horizontal look direction, so the block's front faces the
        // placer before connected() adjusts it.
        BlockState base = defaultBlockState().setValue(FACING, ctx.getHorizontalDirection().getOpposite());
        return connected(base, ctx.getLevel(), ctx.getClickedPos());
    }
    /**
     * Ignores which side changed and recomputes the whole connection state from the world at p.
     */
    @Override public BlockState updateShape(BlockState s, LevelReader l, ScheduledTickAccess t, BlockPos p, Direction d, BlockPos np, BlockState ns, RandomSource r) {
        return connected(s, l, p);
    }

    static final class Mounted extends ArchitecturalBlock {
        Mounted(BlockBehaviour.Properties p, String profile) {
            super(p, profile);
            // The default attach face depends on the profile: "ashlar_capital" hangs from a
            // ceiling, "surveyor_lamp" stands on a floor, and any other profile is on a wall.
            AttachFace face = switch (profile) {
                case "ashlar_capital" -> AttachFace.CEILING;
                case "surveyor_lamp" -> AttachFace.FLOOR;
                default -> AttachFace.WALL;
            };
            registerDefaultState(defaultBlockState().setValue(BlockStateProperties.ATTACH_FACE, face));
        }
        @Override protected MapCodec<Mounted> codec() { return simpleCodec(p -> new Mounted(p, profile)); }
        @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) {
            b.add(FACING, BlockStateProperties.ATTACH_FACE);
        }
        @Override String variant(BlockState s) { return s.getValue(BlockStateProperties.ATTACH_FACE).getSerializedName(); }
        /**
         * Mounted never calls connected(). Clicking a block's north face gives FACING NORTH with
         * WALL. Clicking a top face gives FLOOR, with the facing taken from the player's look as
         * in the base class.
         */
        @Override public BlockState getStateForPlacement(BlockPlaceContext ctx) {
            Direction clicked = ctx.getClickedFace();
            AttachFace face = clicked == Direction.UP ? AttachFace.FLOOR : clicked == Direction.DOWN ? AttachFace.CEILING : AttachFace.WALL;
            return defaultBlockState().setValue(FACING, clicked.getAxis().isHorizontal() ? clicked : ctx.getHorizontalDirection().getOpposite()).setValue(BlockStateProperties.ATTACH_FACE, face);
        }
    }

    abstract static class Corner extends ArchitecturalBlock {
        Corner(BlockBehaviour.Properties p, String profile) {
            super(p, profile);
            // Every Corner subclass must add STAIRS_SHAPE to its state definition, because this
            // default is set on it.
            registerDefaultState(defaultBlockState().setValue(BlockStateProperties.STAIRS_SHAPE, StairsShape.STRAIGHT));
        }
        @Override public BlockState mirror(BlockState s, Mirror mirror) {
            BlockState base = super.mirror(s, mirror);
            if (mirror == Mirror.NONE) return base;
            // Reads the shape from the original state s, since only FACING was mirrored in base.
            // Left and right trade places in a mirror image, and STRAIGHT is kept by the default
            // case.
            StairsShape shape = switch (s.getValue(BlockStateProperties.STAIRS_SHAPE)) {
                case INNER_LEFT -> StairsShape.INNER_RIGHT;
                case INNER_RIGHT -> StairsShape.INNER_LEFT;
                case OUTER_LEFT -> StairsShape.OUTER_RIGHT;
                case OUTER_RIGHT -> StairsShape.OUTER_LEFT;
                default -> StairsShape.STRAIGHT;
            };
            return base.setValue(BlockStateProperties.STAIRS_SHAPE, shape);
        }
    }

    static final class Cornice extends ArchitecturalBlock.Corner {
        Cornice(BlockBehaviour.Properties p, String profile) {
            super(p, profile);
            registerDefaultState(defaultBlockState().setValue(BlockStateProperties.HALF, Half.TOP));
        }
        @Override protected MapCodec<Cornice> codec() { return simpleCodec(p -> new Cornice(p, profile)); }
        @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) {
            b.add(FACING, BlockStateProperties.HALF, BlockStateProperties.STAIRS_SHAPE);
        }
        @Override String variant(BlockState s) {
            return s.getValue(BlockStateProperties.HALF).getSerializedName() + "_" + s.getValue(BlockStateProperties.STAIRS_SHAPE).getSerializedName();
        }
        @Override public BlockState getStateForPlacement(BlockPlaceContext ctx) {
            Direction face = ctx.getClickedFace();
            // A downward click (on a block's underside) gives TOP and an upward click gives
            // BOTTOM. On a side face, the height of the hit point within the block decides: 0.7
            // gives TOP, 0.3 gives BOTTOM.
            boolean top = face == Direction.DOWN || face != Direction.UP && ctx.getClickLocation().y - ctx.getClickedPos().getY() > 0.5;
            BlockState base = defaultBlockState().setValue(FACING, ctx.getHorizontalDirection().getOpposite())
                    .setValue(BlockStateProperties.HALF, top ? Half.TOP : Half.BOTTOM);
            return connected(base, ctx.getLevel(), ctx.getClickedPos());
        }
        /**
         * Returns the raised side of a neighbour on the same half. For this block that is the
         * opposite of FACING, and for a StairBlock it is its FACING. It returns null for any other
         * block or for a different half.
         */
        private Direction solidSide(BlockState state, Half half) {
            if (!state.is(this) && !(state.getBlock() instanceof StairBlock)) return null;
            if (state.getValue(BlockStateProperties.HALF) != half) return null;
            Direction direction = state.getValue(FACING);
            return state.is(this) ? direction.getOpposite() : direction;
        }
        @Override BlockState connected(BlockState state, BlockGetter level, BlockPos pos) {
            // The raised side of this cornice, on the opposite side from its FACING.
            Direction high = state.getValue(FACING).getOpposite();
            Half half = state.getValue(BlockStateProperties.HALF);
            StairsShape shape = StairsShape.STRAIGHT;
            // Checks the neighbour on the raised side first (outer corner), then the one on the
            // low side (inner corner). The first match wins, so an outer shape takes precedence
            // when both apply.
            for (boolean outer : new boolean[]{true, false}) {
                Direction side = solidSide(level.getBlockState(pos.relative(outer ? high : high.getOpposite())), half);
                // The neighbour counts only if its raised side is perpendicular to ours. The block
                // on the far side of it must also not share our raised side; otherwise two
                // straight pieces already run in line there.
                if (side != null && side.getAxis() != high.getAxis()
                        && solidSide(level.getBlockState(pos.relative(outer ? side.getOpposite() : side)), half) != high) {
                    // left is true when the neighbour's raised side is one counter-clockwise turn
                    // from ours, for example when high is NORTH and the neighbour rises to WEST.
                    boolean left = side == high.getCounterClockWise();
                    shape = outer ? left ? StairsShape.OUTER_LEFT : StairsShape.OUTER_RIGHT : left ? StairsShape.INNER_LEFT : StairsShape.INNER_RIGHT;
                    break;
                }
            }
            return state.setValue(BlockStateProperties.STAIRS_SHAPE, shape);
        }
    }

    static final class Rail extends ArchitecturalBlock.Corner {
        Rail(BlockBehaviour.Properties p, String profile) { super(p, profile); }
        @Override protected MapCodec<Rail> codec() { return simpleCodec(p -> new Rail(p, profile)); }
        @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) {
            b.add(FACING, BlockStateProperties.STAIRS_SHAPE);
        }
        @Override String variant(BlockState s) { return s.getValue(BlockStateProperties.STAIRS_SHAPE).getSerializedName(); }
        /**
         * Rails join only with rails of the same block. The names west and east mean this rail's
         * left and right relative to FACING, not compass directions.
         */
        @Override BlockState connected(BlockState s, BlockGetter l, BlockPos p) {
            Direction f = s.getValue(FACING);
            Direction left = f.getCounterClockWise();
            Direction right = f.getClockWise();
            boolean west = l.getBlockState(p.relative(left)).is(this);
            boolean east = l.getBlockState(p.relative(right)).is(this);
            StairsShape shape = StairsShape.STRAIGHT;
            // With rails on both sides the run continues straight, so no corner is formed.
            if (!west || !east) {
                for (boolean front : new boolean[]{true, false}) {
                    BlockState neighbour = l.getBlockState(p.relative(front ? f : f.getOpposite()));
                    if (neighbour.is(this) && neighbour.getValue(FACING).getAxis() != f.getAxis()) {
                        // Example: facing NORTH with no side rails, and a NORTH neighbour facing
                        // WEST. Then east is false and the neighbour faces left, so retainLeft is
                        // true and the shape becomes INNER_LEFT.
                        boolean retainLeft = west || !east && neighbour.getValue(FACING) == left;
                        // A perpendicular rail in front makes an inner corner, and one behind
                        // makes an outer corner.
                        shape = front ? retainLeft ? StairsShape.INNER_LEFT : StairsShape.INNER_RIGHT
                                : retainLeft ? StairsShape.OUTER_LEFT : StairsShape.OUTER_RIGHT;
                        break;
                    }
                }
            }
            return s.setValue(BlockStateProperties.STAIRS_SHAPE, shape);
        }
    }

    static final class Pipe extends ArchitecturalBlock {
        private static final BooleanProperty TOP = BooleanProperty.create("top");
        private static final BooleanProperty BOTTOM = BooleanProperty.create("bottom");

        Pipe(BlockBehaviour.Properties p, String profile) {
            super(p, profile);
            registerDefaultState(defaultBlockState().setValue(TOP, false).setValue(BOTTOM, false));
        }
        @Override protected MapCodec<Pipe> codec() { return simpleCodec(p -> new Pipe(p, profile)); }
        @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) {
            b.add(FACING, TOP, BOTTOM);
        }
        @Override String variant(BlockState s) {
            // Decided by BOTTOM first: both set gives "shaft", BOTTOM alone gives "crown", TOP
            // alone gives "foot", and neither gives "single".
            return s.getValue(BOTTOM) ? s.getValue(TOP) ? "shaft" : "crown" : s.getValue(TOP) ? "foot" : "single";
        }
        @Override BlockState connected(BlockState s, BlockGetter l, BlockPos p) {
            BlockState below = l.getBlockState(p.below());
            BlockState above = l.getBlockState(p.above());
            // A pipe with a pipe below copies that pipe's facing. Because updateShape reruns this
            // on neighbour changes, a turn at the bottom of a stack passes upward one block at a
            // time.
            return s.setValue(BOTTOM, below.is(this)).setValue(TOP, above.is(this))
                    .setValue(FACING, below.is(this) ? below.getValue(FACING) : s.getValue(FACING));
        }
        @Override public BlockState getStateForPlacement(BlockPlaceContext ctx) {
            BlockState s = super.getStateForPlacement(ctx);
            BlockState above = ctx.getLevel().getBlockState(ctx.getClickedPos().above());
            // If there is no pipe below but there is one above, the new piece takes the facing of
            // the pipe above, so it joins the stack from underneath.
            return !s.getValue(BOTTOM) && above.is(this) ? s.setValue(FACING, above.getValue(FACING)) : s;
        }
    }

    static final class Console extends ArchitecturalBlock {
        private static final BooleanProperty LEFT = BooleanProperty.create("left");
        private static final BooleanProperty RIGHT = BooleanProperty.create("right");

        Console(BlockBehaviour.Properties p, String profile) {
            super(p, profile);
            registerDefaultState(defaultBlockState().setValue(LEFT, false).setValue(RIGHT, false));
        }
        @Override protected MapCodec<Console> codec() { return simpleCodec(p -> new Console(p, profile)); }
        @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) {
            b.add(FACING, LEFT, RIGHT);
        }
        @Override String variant(BlockState s) {
            boolean left = s.getValue(LEFT), right = s.getValue(RIGHT);
            // Gives "single", "joined_left", "joined_right" or "joined_leftright", depending on
            // which flags are set.
            return !left && !right ? "single" : "joined_" + (left ? "left" : "") + (right ? "right" : "");
        }
        @Override BlockState connected(BlockState s, BlockGetter level, BlockPos pos) {
            Direction f = s.getValue(FACING);
            BlockState a = level.getBlockState(pos.relative(f.getCounterClockWise()));
            BlockState b = level.getBlockState(pos.relative(f.getClockWise()));
            // A side counts as joined only when the neighbour is the same block with the same
            // facing.
            return s.setValue(LEFT, a.is(this) && a.getValue(FACING) == f).setValue(RIGHT, b.is(this) && b.getValue(FACING) == f);
        }
        @Override public BlockState getStateForPlacement(BlockPlaceContext ctx) {
            BlockPos pos = ctx.getClickedPos();
            Direction face = ctx.getClickedFace();
            BlockState against = ctx.getLevel().getBlockState(pos.relative(face.getOpposite()));
            // Clicking the side of an existing console (a horizontal face across its facing axis)
            // copies that console's facing, so the new piece continues the row.
            if (face.getAxis().isHorizontal() && against.is(this) && against.getValue(FACING).getAxis() != face.getAxis()) {
                return connected(defaultBlockState().setValue(FACING, against.getValue(FACING)), ctx.getLevel(), pos);
            }
            return super.getStateForPlacement(ctx);
        }
        @Override public BlockState mirror(BlockState s, Mirror mirror) {
            BlockState base = super.mirror(s, mirror);
            // A mirror swaps left and right, so the two flags are exchanged along with the facing.
            return mirror == Mirror.NONE ? base : base.setValue(LEFT, s.getValue(RIGHT)).setValue(RIGHT, s.getValue(LEFT));
        }
    }
}
