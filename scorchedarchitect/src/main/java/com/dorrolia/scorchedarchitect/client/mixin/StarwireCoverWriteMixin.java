/*
 * Intercepts the four-argument Level.setBlock at its head and lets StarwireCover.wireWrite claim
 * the write. A non-null Boolean from wireWrite becomes setBlock's return value and the vanilla
 * write is skipped; null lets setBlock run as usual.
 */
package com.dorrolia.scorchedarchitect.client.mixin;

import com.dorrolia.scorchedarchitect.world.StarwireCover;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Sends a wire write at a cover being installed into the cover store instead of the terrain. */
@Mixin(Level.class)
public abstract class StarwireCoverWriteMixin {
    @Inject(method = "setBlock(Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/block/state/BlockState;II)Z",
            at = @At("HEAD"), cancellable = true)
    private void architect$wireWrite(BlockPos pos, BlockState state, int flags, int recursionLeft,
            CallbackInfoReturnable<Boolean> cir) {
        Boolean written = StarwireCover.wireWrite((Level) (Object) this, pos, state, flags);
        // Both true and false cancel the vanilla write; only null falls through.
        if (written != null) cir.setReturnValue(written);
    }
}
