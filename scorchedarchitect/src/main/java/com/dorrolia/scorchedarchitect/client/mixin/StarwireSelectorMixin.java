/*
 * Caches the predicate that a Selector's getPredicate returns for a StarwirePiece-owned state
 * definition. The RETURN hook records the definition and the predicate. The HEAD hook returns that
 * predicate when it is called again with the same definition object. Definitions owned by other
 * blocks are neither stored nor served from the cache.
 */
package com.dorrolia.scorchedarchitect.client.mixin;

import com.dorrolia.scorchedarchitect.world.StarwirePiece;

import java.util.function.Predicate;

import net.minecraft.client.renderer.block.model.multipart.Selector;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Reuse the selector predicate built for a Starwire state definition. */
@Mixin(Selector.class)
public abstract class StarwireSelectorMixin {
    /**
     * Holds only the most recent Starwire definition, so calls that alternate between two
     * definitions keep replacing each other and never hit.
     */
    @Unique private volatile StateDefinition<Block, BlockState> architect$definition;
    @Unique private volatile Predicate<BlockState> architect$predicate;

    @Inject(method = "getPredicate",
            at = @At("HEAD"),
            cancellable = true)
    private void architect$reuse(StateDefinition<Block, BlockState> def,
                                 CallbackInfoReturnable<Predicate<BlockState>> ci) {
        // The definition is compared by identity, so an equal but separate StateDefinition is not
        // treated as a match.
        if (def == architect$definition && architect$predicate != null) {
            ci.setReturnValue(architect$predicate);
        }
    }

    @Inject(method = "getPredicate", at = @At("RETURN"))
    private void architect$remember(StateDefinition<Block, BlockState> def,
                                    CallbackInfoReturnable<Predicate<BlockState>> ci) {
        // The predicate is written before the definition. Since both fields are volatile, a reader
        // that sees the new definition also sees its predicate.
        if (def.getOwner() instanceof StarwirePiece) {
            architect$predicate = ci.getReturnValue();
            architect$definition = def;
        }
    }
}
