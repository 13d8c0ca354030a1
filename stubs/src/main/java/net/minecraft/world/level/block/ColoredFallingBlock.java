// Stand-in for Minecraft's net.minecraft.world.level.block.ColoredFallingBlock, written from the mod's callers.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.ColorRGBA;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/** A falling block (sand): two ticks after it is placed or a neighbour changes, it falls if nothing holds it up. */
public class ColoredFallingBlock extends Block {
    /**
     * Stored but unused here; Minecraft uses it for the dust specks drawn under a falling block
     * that has nothing beneath it.
     */
    protected final ColorRGBA dustColor;

    public ColoredFallingBlock(ColorRGBA dustColor, BlockBehaviour.Properties properties) {
        super(properties);
        this.dustColor = dustColor;
    }

    @Override public void onPlace(BlockState state, Level level, BlockPos pos, BlockState old, boolean moved) { level.scheduleTick(pos, this, 2); }
    @Override public BlockState updateShape(BlockState state, LevelReader level, ScheduledTickAccess ticks, BlockPos pos, Direction side,
            BlockPos neighborPos, BlockState neighbor, RandomSource random) {
        ticks.scheduleTick(pos, this, 2);
        return state;
    }
    @Override public void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        if (isFree(level.getBlockState(pos.below())) && pos.getY() >= level.getMinY()) FallingBlockEntity.fall(level, pos, state);
    }

    public static boolean isFree(BlockState state) {
        return state.isAir() || state.is(net.minecraft.tags.BlockTags.f_13076_) || !state.getFluidState().isEmpty() || state.canBeReplaced();
    }
}
