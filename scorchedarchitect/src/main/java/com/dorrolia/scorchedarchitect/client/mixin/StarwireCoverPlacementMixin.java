/*
 * Wraps the placeBlock call inside BlockItem.place with a MixinExtras WrapOperation.
 * StarwireCover.place then decides placeBlock's result and receives the vanilla placement as a
 * supplier it may call.
 */
package com.dorrolia.scorchedarchitect.client.mixin;

import com.dorrolia.scorchedarchitect.world.StarwireCover;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/** Runs a block item's placement through the starwire cover, so a wire embedded in a block is installed as a cover. */
@Mixin(BlockItem.class)
public abstract class StarwireCoverPlacementMixin {
    @WrapOperation(method = "place", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/item/BlockItem;placeBlock(Lnet/minecraft/world/item/context/BlockPlaceContext;Lnet/minecraft/world/level/block/state/BlockState;)Z"))
    private boolean architect$cover(BlockItem item, BlockPlaceContext context, BlockState state, Operation<Boolean> original) {
        // The lambda runs the original placeBlock with the unchanged item, context and state
        // whenever StarwireCover.place calls it; whatever place returns becomes placeBlock's
        // result.
        return StarwireCover.place(context, state, () -> original.call(item, context, state));
    }
}
