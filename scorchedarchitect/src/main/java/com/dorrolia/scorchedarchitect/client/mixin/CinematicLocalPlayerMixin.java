/*
 * After visible entities have been extracted for a frame, appends the local player's render state
 * while a cinematic or devouring-scene camera is attached. This lets the player's body appear in
 * the shot. The shadowed extractEntity is the extractor's own method, so the player's state is
 * built the same way as any other entity's.
 */
package com.dorrolia.scorchedarchitect.client.mixin;

import com.dorrolia.scorchedarchitect.client.CinematicCamera;
import com.dorrolia.scorchedarchitect.client.DevouringScene;
import com.dorrolia.scorchedarchitect.client.ReplayCompatibility;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.extract.LevelExtractor;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LevelExtractor.class)
public abstract class CinematicLocalPlayerMixin {
	@Shadow
	private EntityRenderState extractEntity(Entity entity, float partial) {
		throw new AssertionError();
	}

	@Inject(method = "extractVisibleEntities", at = @At("RETURN"))
	private void architect$sceneActor(Camera camera, Frustum frustum, DeltaTracker delta, LevelRenderState output, CallbackInfo ci) {
		var mc = Minecraft.getInstance();
		LocalPlayer player = mc.player;
		// While a cinematic camera is detached from the player, the player's own body is added to the rendered entities.
		if (player == null || player.isRemoved() || player.isSpectator() || camera.entity() == player || ReplayCompatibility.playbackActive()) return;
		if (!CinematicCamera.attached() && !DevouringScene.attached()) return;
		// The flag is false when the tick rate manager freezes the player, so the partial tick
		// follows that state.
		float partial = delta.getGameTimeDeltaPartialTick(!mc.level.tickRateManager().isEntityFrozen(player));
		EntityRenderState state = extractEntity(player, partial);
		output.entityRenderStates.add(state);
		// The count is refreshed so that it includes the appended state.
		output.lastEntityRenderStateCount = output.entityRenderStates.size();
	}
}
