// Stand-in for Minecraft's net.minecraft.world.item.BoneMealItem, written from the mod's callers.
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.BonemealableBlock;
import net.minecraft.world.level.block.state.BlockState;

public class BoneMealItem extends Item {
    public BoneMealItem(Item.Properties properties) { super(properties); }

    /** Used on a block that grows, one is spent and the block grows. */
    @Override public InteractionResult useOn(UseOnContext context) {
        BlockPos pos = context.getClickedPos();
        BlockState state = context.getLevel().getBlockState(pos);
        // Unlike the game, a block that cannot grow gives PASS without trying water plants, and
        // growth shows no particles.
        if (!(state.getBlock() instanceof BonemealableBlock grows) || !grows.isValidBonemealTarget(context.getLevel(), pos, state)) return InteractionResult.PASS;
        if (context.getLevel() instanceof ServerLevel level) {
            if (grows.isBonemealSuccess(level, level.getRandom(), pos, state)) grows.performBonemeal(level, level.getRandom(), pos, state);
            context.getItemInHand().shrink(1);
        }
        return InteractionResult.SUCCESS;
    }
}
