/*
 * Takes over GeckoLib's cuboid bone render for bones that RigGeometry owns and draws them through
 * RigGeometry. It uses the current pose and the same light, overlay and colour values. Bones it
 * does not own, and owned bones whose frame snapshot is hidden, go through the original render.
 */
package com.dorrolia.scorchedarchitect.client.mixin;

import com.geckolib.cache.model.cuboid.CuboidGeoBone;
import com.geckolib.renderer.base.RenderPassInfo;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.dorrolia.scorchedarchitect.client.RigGeometry;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Draws visible rigged bones through the rig geometry instead of GeckoLib's cuboid pass.
 */
@Mixin(value = CuboidGeoBone.class, remap = false)
public abstract class RigBoneMixin {
    @Inject(method = "render", at = @At("HEAD"), cancellable = true, remap = false)
    private void architect$rig(RenderPassInfo<?> info, PoseStack stack, VertexConsumer consumer,
                                int light, int overlay, int color, CallbackInfo callback) {
        CuboidGeoBone bone = (CuboidGeoBone) (Object) this;
        // Hidden rigged bones fall through to the original render.
        if (RigGeometry.owns(bone) && (bone.frameSnapshot == null || !bone.frameSnapshot.isHidden())) {
            // Passes the top entry of the pose stack, so the rig draws in whatever transform is
            // current at this point in the pass.
            RigGeometry.draw(stack.last(), bone, consumer, light, overlay, color);
            // Cancelling skips the cuboid drawing, so an owned bone is never drawn by both paths.
            callback.cancel();
        }
    }
}
