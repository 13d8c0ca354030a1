/*
 * The check runs at the head of isBlocking on the entity's current use item. Any other item falls
 * through to the normal blocking test.
 */
package com.dorrolia.scorchedarchitect.client.mixin;

import com.dorrolia.scorchedarchitect.combat.AugmentCombat;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** A classic sword in use never counts as vanilla blocking. */
@Mixin(LivingEntity.class)
public abstract class ClassicSwordGuardMixin {
	@Inject(method = "isBlocking", at = @At("HEAD"), cancellable = true)
	private void architectGuard(CallbackInfoReturnable<Boolean> cir) {
		LivingEntity actor = (LivingEntity) (Object) this;
		if (AugmentCombat.classicSword(actor.getUseItem())) cir.setReturnValue(false);
	}
}
