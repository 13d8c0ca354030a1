/*
 * Carries a per-entity displacement frame from entity extraction through render submission and
 * culling. At extraction, a frame computed from the live entity and partial tick is stored on the
 * returned render state. Shadow pieces are dropped for affected entities, and living entities also
 * get an actor frame. At submission, the frame either cancels drawing (a deferred frame outside
 * cinematic rendering) or pushes a pose transform centred on the entity's render position. The
 * RETURN hook pops that transform under the same conditions.
 */
package com.dorrolia.scorchedarchitect.client.mixin;

import com.mojang.blaze3d.vertex.PoseStack;
import com.dorrolia.scorchedarchitect.client.CinematicSubjects;
import com.dorrolia.scorchedarchitect.client.DevouringEntities;
import com.dorrolia.scorchedarchitect.client.PortActorFrame;
import com.dorrolia.scorchedarchitect.client.PortActorFrameAccess;
import com.dorrolia.scorchedarchitect.client.PortDevouringFrame;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(EntityRenderDispatcher.class)
public abstract class DevouringEntityRenderMixin {

    @Inject(method = "extractEntity", at = @At("RETURN"))
    private void architect$capture(Entity entity, float partial, CallbackInfoReturnable<EntityRenderState> info) {
        // The state returned by extraction is the one later handed to submit, which reads the
        // frame back through the same Access cast.
        EntityRenderState state = info.getReturnValue();
        // Storing the result even when it is null overwrites any frame this state object held
        // before.
        PortDevouringFrame frame = PortDevouringFrame.capture(entity, partial);
        ((PortDevouringFrame.Access) state).architect$devouring(frame);
        // Shadows are emptied only for a non-null, affected frame; a null or unaffected frame
        // leaves the vanilla shadow in place.
        if (frame != null && frame.affected()) state.shadowPieces.clear();
        // The actor frame rides on a living entity's state the same way.
        if (entity instanceof net.minecraft.world.entity.LivingEntity actor && state instanceof PortActorFrameAccess access)
            access.architect$frame(PortActorFrame.capture(actor, partial));
    }

    @Inject(method = "submit", at = @At("HEAD"), cancellable = true)
    private void architect$float(EntityRenderState state, CameraRenderState camera, double x, double y, double z,
            PoseStack pose, SubmitNodeCollector collector, CallbackInfo info) {
        // A state with no frame renders exactly as vanilla, with no push and no cancel.
        PortDevouringFrame frame = ((PortDevouringFrame.Access) state).architect$devouring();
        if (frame == null) return;
        // Deferred frames are drawn only while CinematicSubjects reports rendering; otherwise the
        // whole submit is skipped, so nothing is pushed and restore must not pop.
        if (frame.deferred() && !CinematicSubjects.isRendering()) {
            info.cancel();
            return;
        }
        if (!frame.affected()) return;
        // This push is balanced by the pop in architect$restore, which tests the same three
        // conditions so the pose stack stays matched.
        pose.pushPose();
        // Translating to (x, y, z), applying the transform, then translating back applies the
        // frame's transform about the entity's render origin rather than the pose origin.
        pose.translate(x, y, z);
        pose.mulPose(frame.transform());
        pose.translate(-x, -y, -z);
    }

    @Inject(method = "submit", at = @At("RETURN"))
    private void architect$restore(EntityRenderState state, CameraRenderState camera, double x, double y, double z,
            PoseStack pose, SubmitNodeCollector collector, CallbackInfo info) {
        PortDevouringFrame frame = ((PortDevouringFrame.Access) state).architect$devouring();
        // Mirrors the push condition exactly: non-null, affected, and either not deferred or
        // rendered during a cinematic pass.
        if (frame != null && frame.affected() && (!frame.deferred() || CinematicSubjects.isRendering()))
            pose.popPose();
    }

    // Culls affected entities against their displaced bounding box.
    @Inject(method = "shouldRender", at = @At("HEAD"), cancellable = true)
    private void architect$visible(Entity entity, Frustum frustum, double camX, double camY, double camZ, float partial,
            CallbackInfoReturnable<Boolean> info) {
        // Unaffected entities fall through to the vanilla visibility test.
        if (!DevouringEntities.affects(entity)) return;
        // The box is shifted by the displacement at the current partial tick and grown by 1.0 on
        // every side, so a 0.6-wide box becomes 2.6 wide before the frustum test.
        info.setReturnValue(frustum.isVisible(entity.getBoundingBox()
                .move(DevouringEntities.offset(entity, Minecraft.getInstance().getDeltaTracker().getGameTimeDeltaPartialTick(true)))
                .inflate(1.0)));
    }
}
