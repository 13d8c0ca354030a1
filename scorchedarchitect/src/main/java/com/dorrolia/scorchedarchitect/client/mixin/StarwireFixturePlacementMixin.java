/*
 * Runs StarwireFixtures.install at the head of BlockItem.placeBlock and reads its three-valued
 * Boolean result. Null lets vanilla placement run as usual.
 */
package com.dorrolia.scorchedarchitect.client.mixin;

import com.dorrolia.scorchedarchitect.world.StarwireFixtures;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Lets starwire fixtures take over block placement; a non-null result replaces the vanilla placement.
 */
@Mixin(BlockItem.class)
public abstract class StarwireFixturePlacementMixin {
    @Inject(method = "placeBlock", at = @At("HEAD"), cancellable = true)
    private void architect$share(BlockPlaceContext context, BlockState state, CallbackInfoReturnable<Boolean> cir) {
        Boolean placed = StarwireFixtures.install(context, state);
        // Both true and false are returned directly as the placement outcome, so a false result
        // also skips vanilla placement.
        if (placed != null) cir.setReturnValue(placed);
    }

}
