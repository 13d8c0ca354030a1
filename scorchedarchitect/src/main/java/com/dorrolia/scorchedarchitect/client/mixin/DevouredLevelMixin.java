/*
 * Cuts a devoured server level's tick down to advancing its time. Levels that are not devoured
 * tick normally.
 */
package com.dorrolia.scorchedarchitect.client.mixin;

import com.dorrolia.scorchedarchitect.world.WorldDevouring;

import java.util.function.BooleanSupplier;

import net.minecraft.server.level.ServerLevel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ServerLevel.class)
public abstract class DevouredLevelMixin {
	@Shadow
	protected abstract void tickTime();

	@Inject(
		method = "tick",
		at = @At("HEAD"),
		cancellable = true
	)
	private void architect$devoured(BooleanSupplier time, CallbackInfo ci) {
		if (!WorldDevouring.devoured((ServerLevel) (Object) this)) return;
		// A devoured level only advances its clock.
		tickTime();
		ci.cancel();
	}
}
