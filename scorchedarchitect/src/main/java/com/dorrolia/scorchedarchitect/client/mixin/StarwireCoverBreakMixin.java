/*
 * Hooks the start of ServerPlayerGameMode.destroyBlock and hands the player, their level and the
 * position to StarwireCover.breakWire. When that reports true, destroyBlock returns true at once
 * and the vanilla break never runs.
 */
package com.dorrolia.scorchedarchitect.client.mixin;

import com.dorrolia.scorchedarchitect.world.StarwireCover;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.ServerPlayerGameMode;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** A player's break that aims at a cover takes the wire and leaves the block it sits in. */
@Mixin(ServerPlayerGameMode.class)
public abstract class StarwireCoverBreakMixin {
    /**
     * The game mode's own player field, the one whose break is being processed.
     */
    @Shadow @Final protected ServerPlayer player;

    @Inject(method = "destroyBlock", at = @At("HEAD"), cancellable = true)
    private void architect$breakWire(BlockPos pos, CallbackInfoReturnable<Boolean> cir) {
        // A false result lets the normal block destruction continue unchanged.
        if (StarwireCover.breakWire(player, player.level(), pos)) cir.setReturnValue(true);
    }
}
