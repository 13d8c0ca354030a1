// Stand-in for Minecraft's net.minecraft.world.level.block.StairBlock, written from the mod's callers.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.block.state.properties.StairsShape;

public class StairBlock extends Block {
    public static final EnumProperty<Direction> FACING = HorizontalDirectionalBlock.FACING;
    public static final EnumProperty<Half> HALF = BlockStateProperties.HALF;
    public static final EnumProperty<StairsShape> SHAPE = BlockStateProperties.STAIRS_SHAPE;
    protected final BlockState baseState;

    public StairBlock(BlockState baseState, BlockBehaviour.Properties properties) {
        super(properties);
        this.baseState = baseState;
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(HALF, Half.BOTTOM).setValue(SHAPE, StairsShape.STRAIGHT));
    }

    /**
     * Only FACING, HALF and SHAPE are registered here, while Minecraft's stairs also have
     * WATERLOGGED.
     */
    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) { b.add(FACING, HALF, SHAPE); }
    @Override public BlockState rotate(BlockState state, Rotation rotation) { return state.setValue(FACING, rotation.rotate(state.getValue(FACING))); }
    /**
     * Only FACING turns here, while Minecraft's stairs also swap left and right corner shapes when
     * mirrored.
     */
    @Override public BlockState mirror(BlockState state, Mirror mirror) { return state.rotate(mirror.getRotation(state.getValue(FACING))); }

    /** A half slab and, over the half toward FACING, a quarter step (corner shapes are drawn as straight ones). */
    @Override public net.minecraft.world.phys.shapes.VoxelShape getShape(BlockState state, net.minecraft.world.level.BlockGetter level,
            net.minecraft.core.BlockPos pos, net.minecraft.world.phys.shapes.CollisionContext ctx) {
        boolean top = state.getValue(HALF) == Half.TOP;
        Direction f = state.getValue(FACING);
        double x0 = f == Direction.EAST ? 8 : 0, x1 = f == Direction.WEST ? 8 : 16, z0 = f == Direction.SOUTH ? 8 : 0, z1 = f == Direction.NORTH ? 8 : 16;
        return net.minecraft.world.phys.shapes.Shapes.or(Block.box(0, top ? 8 : 0, 0, 16, top ? 16 : 8, 16), Block.box(x0, top ? 0 : 8, z0, x1, top ? 8 : 16, z1));
    }

    /** Faces the player, on the upper half when placed against a block's top half or underside; shaped by its neighbours. */
    @Override public BlockState getStateForPlacement(net.minecraft.world.item.context.BlockPlaceContext ctx) {
        Direction face = ctx.getClickedFace();
        net.minecraft.core.BlockPos pos = ctx.getClickedPos();
        BlockState state = defaultBlockState().setValue(FACING, ctx.getHorizontalDirection()).setValue(HALF,
            face != Direction.DOWN && (face == Direction.UP || !(ctx.getClickLocation().y - pos.getY() > 0.5)) ? Half.BOTTOM : Half.TOP);
        return state.setValue(SHAPE, getStairsShape(state, ctx.getLevel(), pos));
    }
    @Override public BlockState updateShape(BlockState state, net.minecraft.world.level.LevelReader level, net.minecraft.world.level.ScheduledTickAccess ticks,
            net.minecraft.core.BlockPos pos, Direction side, net.minecraft.core.BlockPos neighborPos, BlockState neighbor, net.minecraft.util.RandomSource random) {
        return side.getAxis().isHorizontal() ? state.setValue(SHAPE, getStairsShape(state, level, pos))
            : super.updateShape(state, level, ticks, pos, side, neighborPos, neighbor, random);
    }

    /** Outer corner against a crossing stair in front, inner corner against one behind, else straight. */
    private static StairsShape getStairsShape(BlockState state, net.minecraft.world.level.BlockGetter level, net.minecraft.core.BlockPos pos) {
        Direction facing = state.getValue(FACING);
        BlockState front = level.getBlockState(pos.relative(facing));
        if (isStairs(front) && state.getValue(HALF) == front.getValue(HALF)) {
            Direction other = front.getValue(FACING);
            if (other.getAxis() != facing.getAxis() && canTakeShape(state, level, pos, other.getOpposite()))
                return other == facing.getCounterClockWise() ? StairsShape.OUTER_LEFT : StairsShape.OUTER_RIGHT;
        }
        BlockState back = level.getBlockState(pos.relative(facing.getOpposite()));
        if (isStairs(back) && state.getValue(HALF) == back.getValue(HALF)) {
            Direction other = back.getValue(FACING);
            if (other.getAxis() != facing.getAxis() && canTakeShape(state, level, pos, other))
                return other == facing.getCounterClockWise() ? StairsShape.INNER_LEFT : StairsShape.INNER_RIGHT;
        }
        return StairsShape.STRAIGHT;
    }
    private static boolean canTakeShape(BlockState state, net.minecraft.world.level.BlockGetter level, net.minecraft.core.BlockPos pos, Direction face) {
        BlockState side = level.getBlockState(pos.relative(face));
        return !isStairs(side) || side.getValue(FACING) != state.getValue(FACING) || side.getValue(HALF) != state.getValue(HALF);
    }
    public static boolean isStairs(BlockState state) { return state.getBlock() instanceof StairBlock; }
}
