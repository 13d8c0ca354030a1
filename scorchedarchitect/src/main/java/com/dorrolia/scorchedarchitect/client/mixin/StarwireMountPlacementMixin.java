package com.dorrolia.scorchedarchitect.client.mixin;

import com.dorrolia.scorchedarchitect.world.StarwireCover;
import com.dorrolia.scorchedarchitect.world.StarwireMount;

import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Allows placing into blocks that a starwire cover or mount can share. A shared cover stays in place while the
 * secondary use (sneak) is active.
 */
@Mixin(BlockBehaviour.BlockStateBase.class)
public abstract class StarwireMountPlacementMixin {
    @Inject(
            method = "canBeReplaced(Lnet/minecraft/world/item/context/BlockPlaceContext;)Z",
            at = @At("HEAD"),
            cancellable = true)
    private void architect$fitSurface(BlockPlaceContext c, CallbackInfoReturnable<Boolean> result) {
        BlockState state = (BlockState) (Object) this;
        // Cover sharing is checked first and allows replacement only without sneak, so sneaking
        // keeps the cover. If neither branch matches, the vanilla result stands; this hook never
        // forces false.
        if (StarwireCover.shares(state, c)) result.setReturnValue(!c.isSecondaryUseActive());
        else if (StarwireCover.canEmbed(state, c) || StarwireMount.canShare(state, c)) result.setReturnValue(true);
    }
}
