// Stand-in for Minecraft's net.minecraft.world.level.block.BasePressurePlateBlock, written from the mod's callers.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.InsideBlockEffectApplier;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/**
 * A pressure plate: an entity inside it presses it; pressed, it gives its signal to its neighbours
 * and strongly powers the block under it, and looks again every 20 ticks until nothing is on it.
 */
public abstract class BasePressurePlateBlock extends Block {
    protected static final AABB TOUCH_AABB = new AABB(0.0625, 0.0, 0.0625, 0.9375, 0.25, 0.9375);

    /**
     * A plate here stays when the block under it goes, unlike the game's, which breaks without
     * support.
     */
    public BasePressurePlateBlock(BlockBehaviour.Properties properties) { super(properties); }

    protected abstract int getSignalForState(BlockState state);
    protected abstract BlockState setSignalForState(BlockState state, int signal);
    protected abstract int getSignalStrength(Level level, BlockPos pos);

    @Override public void entityInside(BlockState state, Level level, BlockPos pos, Entity entity, InsideBlockEffectApplier effects, boolean precise) {
        if (!level.isClientSide() && getSignalForState(state) == 0) checkPressed(level, pos, state);
    }

    @Override public void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        if (getSignalForState(state) > 0) checkPressed(level, pos, state);
    }

    /**
     * No click sound or game event comes from a change here, as it does in the game.
     */
    private void checkPressed(Level level, BlockPos pos, BlockState state) {
        int signal = getSignalStrength(level, pos);
        if (signal != getSignalForState(state)) {
            level.setBlock(pos, setSignalForState(state, signal), 2);
            updateNeighbours(level, pos);
        }
        if (signal > 0) level.scheduleTick(pos, this, 20);
    }

    protected void updateNeighbours(Level level, BlockPos pos) {
        level.updateNeighborsAt(pos, this);
        level.updateNeighborsAt(pos.below(), this);
    }

    @Override public void affectNeighborsAfterRemoval(BlockState state, ServerLevel level, BlockPos pos, boolean moved) {
        if (!moved && getSignalForState(state) > 0) updateNeighbours(level, pos);
    }

    @Override public boolean isSignalSource(BlockState state) { return true; }
    @Override public int getSignal(BlockState state, BlockGetter level, BlockPos pos, Direction side) { return getSignalForState(state); }
    @Override public int getDirectSignal(BlockState state, BlockGetter level, BlockPos pos, Direction side) {
        return side == Direction.UP ? getSignalForState(state) : 0;
    }
}
