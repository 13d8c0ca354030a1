// Stand-in for Minecraft's net.minecraft.world.level.block.RedstoneTorchBlock, written from the mod's callers.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.redstone.Orientation;

/**
 * A redstone torch standing on a block: lit, it gives 15 to every side but the block under it and
 * strongly powers the block above; it goes out two ticks after the block under it is powered.
 */
public class RedstoneTorchBlock extends Block {
    public static final BooleanProperty LIT = BlockStateProperties.LIT;

    public RedstoneTorchBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(LIT, true));
    }

    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) { b.add(LIT); }

    @Override public void onPlace(BlockState state, Level level, BlockPos pos, BlockState old, boolean moved) {
        for (Direction d : Direction.values()) level.updateNeighborsAt(pos.relative(d), this);
    }
    @Override public void affectNeighborsAfterRemoval(BlockState state, ServerLevel level, BlockPos pos, boolean moved) {
        if (!moved) for (Direction d : Direction.values()) level.updateNeighborsAt(pos.relative(d), this);
    }

    @Override public void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighbor, Orientation orientation, boolean moved) {
        if (state.getValue(LIT) == hasNeighborSignal(level, pos)) level.scheduleTick(pos, this, 2);
    }

    /**
     * This torch never burns out, while Minecraft's tracks recent toggles and stays out after too
     * many in a short time.
     */
    @Override public void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        boolean powered = hasNeighborSignal(level, pos);
        if (state.getValue(LIT) == powered) level.setBlock(pos, state.setValue(LIT, !powered), 3);
    }

    protected boolean hasNeighborSignal(Level level, BlockPos pos) { return level.hasSignal(pos.below(), Direction.DOWN); }

    @Override public boolean isSignalSource(BlockState state) { return true; }
    @Override public int getSignal(BlockState state, BlockGetter level, BlockPos pos, Direction side) {
        return state.getValue(LIT) && side != Direction.UP ? 15 : 0;
    }
    @Override public int getDirectSignal(BlockState state, BlockGetter level, BlockPos pos, Direction side) {
        return side == Direction.DOWN ? getSignal(state, level, pos, side) : 0;
    }
}
