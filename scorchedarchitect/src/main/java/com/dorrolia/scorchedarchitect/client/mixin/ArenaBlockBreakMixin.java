/*
 * Reports block removals by this server player to ArenaProtection. At the head of removeBlock, the
 * current block state is kept only if ArenaProtection.restorable accepts the position. At return,
 * a successful removal passes that state to completedBreak. In destroyBlock, the playerDestroy
 * call is replaced by stat and exhaustion bookkeeping while ArenaProtection.awaitingRepair holds
 * for the position.
 */
package com.dorrolia.scorchedarchitect.client.mixin;

import com.dorrolia.scorchedarchitect.world.ArenaProtection;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.ServerPlayerGameMode;
import net.minecraft.stats.Stats;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ServerPlayerGameMode.class)
public abstract class ArenaBlockBreakMixin {
    @Shadow protected ServerLevel level;
    @Shadow @Final protected ServerPlayer player;
    /**
     * Carries the state from the head hook to the return hook of one removeBlock call; null means
     * the break is not tracked. It is reset on every return so a stale state cannot carry into a
     * later call.
     */
    @Unique private BlockState architect$removedState;

    @Inject(method = "removeBlock", at = @At("HEAD"), remap = false)
    private void architect$remember(BlockPos pos, BlockState removed, boolean harvest, ItemStack tool,
            CallbackInfoReturnable<Boolean> ci) {
        // The state is read from the level at HEAD, before the block is changed.
        architect$removedState = ArenaProtection.restorable(player, pos) ? level.getBlockState(pos) : null;
    }

    @Inject(method = "removeBlock", at = @At("RETURN"), remap = false)
    private void architect$completed(BlockPos pos, BlockState removed, boolean harvest, ItemStack tool,
            CallbackInfoReturnable<Boolean> ci) {
        BlockState state = architect$removedState;
        architect$removedState = null;
        // getReturnValueZ is removeBlock's boolean result, so a failed removal reports nothing
        // even when a state was captured.
        if (ci.getReturnValueZ() && state != null) ArenaProtection.completedBreak(player, pos, state);
    }

    @Redirect(method = "destroyBlock", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/level/block/Block;playerDestroy(Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/server/level/ServerPlayer;Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/block/state/BlockState;Lnet/minecraft/world/level/block/entity/BlockEntity;Lnet/minecraft/world/item/ItemStack;)V"))
    private void architect$noDuplicateHarvest(Block block, ServerLevel world, ServerPlayer miner,
            BlockPos pos, BlockState state, BlockEntity entity, ItemStack tool) {
        // While a repair is pending, only the mined-block stat and 0.005 food exhaustion are
        // applied by hand. playerDestroy is not called, so the block's own harvest handling is
        // skipped for this break. Otherwise the original call runs unchanged.
        if (ArenaProtection.awaitingRepair(player, pos)) {
            miner.awardStat(Stats.BLOCK_MINED.get(block));
            miner.causeFoodExhaustion(0.005f);
        } else {
            block.playerDestroy(world, miner, pos, state, entity, tool);
        }
    }
}
