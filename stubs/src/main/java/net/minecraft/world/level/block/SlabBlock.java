// Stand-in for Minecraft's net.minecraft.world.level.block.SlabBlock, written from the mod's callers.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Half a block: the lower half, the upper half, or both. */
public class SlabBlock extends Block {
    private static final VoxelShape BOTTOM = Block.box(0, 0, 0, 16, 8, 16), TOP = Block.box(0, 8, 0, 16, 16, 16);

    public SlabBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(defaultBlockState().setValue(TYPE, SlabType.BOTTOM));
    }

    public static final net.minecraft.world.level.block.state.properties.EnumProperty<net.minecraft.world.level.block.state.properties.SlabType> TYPE =
        net.minecraft.world.level.block.state.properties.BlockStateProperties.SLAB_TYPE;

    @Override
    protected void createBlockStateDefinition(net.minecraft.world.level.block.state.StateDefinition.Builder<Block, net.minecraft.world.level.block.state.BlockState> b) {
        b.add(TYPE);
    }

    @Override public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        return switch (state.getValue(TYPE)) { case BOTTOM -> BOTTOM; case TOP -> TOP; case DOUBLE -> Shapes.block(); };
    }

    /** The lower half when placed on a top face or a side's lower half, else the upper half. */
    @Override public BlockState getStateForPlacement(BlockPlaceContext ctx) {
        // Placement here never merges into an existing slab, while Minecraft's slab becomes DOUBLE
        // when a matching slab already sits at the clicked spot.
        Direction face = ctx.getClickedFace();
        boolean bottom = face != Direction.DOWN && (face == Direction.UP || !(ctx.getClickLocation().y - ctx.getClickedPos().getY() > 0.5));
        return defaultBlockState().setValue(TYPE, bottom ? SlabType.BOTTOM : SlabType.TOP);
    }
}
