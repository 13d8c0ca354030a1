// Stand-in for Minecraft's net.minecraft.world.level.block.LeverBlock, written from the mod's callers.
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;
import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/** A lever: a click flips it; on, it gives 15 to its neighbours and strongly powers the block it hangs on. */
public class LeverBlock extends FaceAttachedHorizontalDirectionalBlock {
    public LeverBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
    @Override protected MapCodec<LeverBlock> codec() { return simpleCodec(LeverBlock::new); }

    @Override public InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (level.isClientSide()) return InteractionResult.SUCCESS;
        BlockState flipped = state.cycle(POWERED);
        level.setBlock(pos, flipped, 3);
        updateNeighbours(flipped, level, pos);
        level.playSound(null, pos, SoundEvents.LEVER_CLICK, SoundSource.BLOCKS, 0.3F, flipped.getValue(POWERED) ? 0.6F : 0.5F);
        return InteractionResult.SUCCESS;
    }
}
