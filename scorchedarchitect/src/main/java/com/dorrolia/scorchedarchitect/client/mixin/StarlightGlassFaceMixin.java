/*
 * Hooks skipRendering on every block state and asks StarlightGlass.sharesFace about this state and
 * its neighbour. On true the face is skipped; otherwise the normal test runs. The face direction
 * is not passed on, so the decision depends only on the two states.
 */
package com.dorrolia.scorchedarchitect.client.mixin;

import com.dorrolia.scorchedarchitect.client.StarlightGlass;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Skips rendering a face that starlight glass shares with its neighbour.
 */
@Mixin(BlockBehaviour.BlockStateBase.class)
public abstract class StarlightGlassFaceMixin {
    @Inject(method = "skipRendering", at = @At("HEAD"), cancellable = true)
    private void architect$insideGlass(BlockState adjacentState, Direction face,
                                       CallbackInfoReturnable<Boolean> callback) {
        if (StarlightGlass.sharesFace((BlockState) (Object) this, adjacentState)) {
            callback.setReturnValue(true);
        }
    }
}
