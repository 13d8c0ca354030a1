/*
 * Lets Better Combat's collision filter lambda, when that mod is loaded, test architect parts and
 * ground hand targets against hand geometry. Any other entity falls through to the filter's own
 * code. An unpickable part or target is always rejected. A null answer from the geometry test also
 * leaves the filter's own result in place.
 */
package com.dorrolia.scorchedarchitect.client.mixin;

import com.dorrolia.scorchedarchitect.client.BetterCombatHandCollision;
import com.dorrolia.scorchedarchitect.entity.GroundHandTargetEntity;
import com.dorrolia.scorchedarchitect.entity.ScorchedArchitectPart;

import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "net.bettercombat.client.collision.TargetFinder$CollisionFilter", remap = false)
public abstract class BetterCombatHandCollisionMixin {
	/**
	 * With require = 0, a missing lambda does not fail the mixin; the hook simply never runs.
	 */
	@Inject(method = "lambda$filter$0", at = @At("HEAD"), cancellable = true, remap = false, require = 0)
	private void architect$handGeometry(Entity target, CallbackInfoReturnable<Boolean> result) {
		if (!(target instanceof ScorchedArchitectPart || target instanceof GroundHandTargetEntity)) {
			return;
		}
		if (!target.isPickable()) {
			result.setReturnValue(false);
			return;
		}
		// The filter instance itself is passed on, and the target's box is grown by its pick
		// radius before the test.
		var intersects = BetterCombatHandCollision.intersects(
			this,
			target.getBoundingBox().inflate(target.getPickRadius())
		);
		// A null result gives no verdict, so the original lambda body decides.
		if (intersects != null) {
			result.setReturnValue(intersects);
		}
	}
}
