/*
 * Hooks ItemStack.use at its head and ends the call with SUCCESS whenever StarterArts.useSword
 * returns true, so the item's own use logic never runs in that case; otherwise vanilla use
 * proceeds unchanged.
 */
package com.dorrolia.scorchedarchitect.client.mixin;

import com.dorrolia.scorchedarchitect.combat.StarterArts;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Lets the starter art take over item use for swords.
 */
@Mixin(ItemStack.class)
public abstract class StarterItemUseMixin {
    /** Reports success when the starter art consumed the use. */
    @Inject(method = "use", at = @At("HEAD"), cancellable = true)
    private void architectStarter(Level level, Player player, InteractionHand hand, CallbackInfoReturnable<InteractionResult> cir) {
        // A false result leaves the callback uncancelled, so the vanilla return value stands.
        if (StarterArts.useSword(player, (ItemStack) (Object) this)) cir.setReturnValue(InteractionResult.SUCCESS);
    }

}
