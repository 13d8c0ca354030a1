package com.dorrolia.scorchedarchitect.client.mixin;

import com.dorrolia.scorchedarchitect.world.WorldDevouring;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** A channeling player is held in place: {@code travel} is skipped and pushing to or from them is cancelled. */
@Mixin(LivingEntity.class)
public abstract class DevouringActorMixin {
	/** Whether the entity is a server player currently channeling the devouring. */
	private static boolean architect$channeling(Entity e) {
		// Only ServerPlayer instances can match, so any other entity is never held.
		return e instanceof ServerPlayer p && WorldDevouring.channeling(p);
	}

	@Inject(method = "travel", at = @At("HEAD"), cancellable = true)
	private void architect$hold(Vec3 input, CallbackInfo ci) {
		var e = (Entity) (Object) this;
		if (architect$channeling(e)) {
			// Velocity and fall distance are cleared so the held player keeps no momentum or fall
			// build-up.
			e.setDeltaMovement(Vec3.ZERO);
			e.fallDistance = 0;
			ci.cancel();
		}
	}

	/** No entity may push a channeling player, nor be pushed by one. */
	@Inject(method = "push(Lnet/minecraft/world/entity/Entity;)V", at = @At("HEAD"), cancellable = true)
	private void architect$noPush(Entity other, CallbackInfo ci) {
		// Both sides are tested, so the push is cancelled whichever entity starts it.
		if (architect$channeling((Entity) (Object) this) || architect$channeling(other)) ci.cancel();
	}
}
