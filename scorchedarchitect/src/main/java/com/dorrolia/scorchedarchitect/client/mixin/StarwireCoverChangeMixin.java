/*
 * Forwards each server block state change to StarwireCover.nativeChanged after
 * ServerLevel.onBlockStateChange has done its own work, passing the level, position and new state.
 */
package com.dorrolia.scorchedarchitect.client.mixin;

import com.dorrolia.scorchedarchitect.world.StarwireCover;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Lets a cover follow a change of the block it sits in on the server. */
@Mixin(ServerLevel.class)
public abstract class StarwireCoverChangeMixin {
    @Inject(method = "onBlockStateChange", at = @At("TAIL"))
    private void architect$nativeChanged(BlockPos pos, BlockState old, BlockState now, CallbackInfo ci) {
        // The (Object) cast is the usual mixin way to reach the target ServerLevel; the old state
        // is not passed on.
        StarwireCover.nativeChanged((ServerLevel) (Object) this, pos, now);
    }
}
