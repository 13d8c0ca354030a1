/*
 * Cancels ServerLevel.tickBlock before it starts whenever StarwireFixtures.scheduled returns true
 * for the position and block, so that block's own scheduled-tick logic does not run.
 */
package com.dorrolia.scorchedarchitect.client.mixin;

import com.dorrolia.scorchedarchitect.world.StarwireFixtures;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Skips scheduled block ticks that starwire fixtures handle themselves.
 */
@Mixin(ServerLevel.class)
public abstract class StarwireFixtureTickMixin {
    @Inject(method = "tickBlock", at = @At("HEAD"), cancellable = true)
    private void architect$fixtureTick(BlockPos pos, Block block, CallbackInfo ci) {
        // This check runs at the head of every server tickBlock call, so its cost is added to each
        // scheduled tick.
        if (StarwireFixtures.scheduled((ServerLevel) (Object) this, pos, block)) ci.cancel();
    }

}
