package com.dorrolia.scorchedarchitect.client.mixin;

import com.dorrolia.scorchedarchitect.client.DevouringScene;

import net.minecraft.client.Camera;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** While the devouring scene is attached, the camera is pinned to the scene's anchor after vanilla has placed it. */
@Mixin(Camera.class)
public abstract class DevouringCameraMixin {
	@Shadow
	protected abstract void setPosition(Vec3 position);

	@Shadow
	protected abstract void setRotation(float yaw, float pitch);

	/**
	 * At TAIL the anchor overwrites vanilla's placement.
	 */
	@Inject(method = "alignWithEntity", at = @At("TAIL"))
	private void architect$rail(float partial, CallbackInfo ci) {
		if (DevouringScene.attached()) {
			setPosition(DevouringScene.anchorPosition());
			setRotation(DevouringScene.anchorYaw(), DevouringScene.anchorPitch());
		}
	}

	/** No fluid fog while the scene holds the camera. */
	@Inject(method = "getFluidInCamera", at = @At("HEAD"), cancellable = true)
	private void architect$clearView(CallbackInfoReturnable<FogType> ci) {
		// No fluid is reported, whatever is at the camera's position, for as long as the scene is
		// attached.
		if (DevouringScene.attached()) ci.setReturnValue(FogType.NONE);
	}
}
