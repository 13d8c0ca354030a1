/*
 * Only the overworld's devoured state is checked. While it is not devoured, prepareLevels runs as
 * usual.
 */
package com.dorrolia.scorchedarchitect.client.mixin;

import com.dorrolia.scorchedarchitect.world.WorldDevouring;

import net.minecraft.server.MinecraftServer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Level preparation is skipped once the overworld has been devoured. */
@Mixin(MinecraftServer.class)
public abstract class DevouredSpawnMixin {
	@Inject(method = "prepareLevels()V", at = @At("HEAD"), cancellable = true)
	private void architect$noDeadSpawn(CallbackInfo ci) {
		if (WorldDevouring.devoured(((MinecraftServer) (Object) this).overworld())) ci.cancel();
	}
}
