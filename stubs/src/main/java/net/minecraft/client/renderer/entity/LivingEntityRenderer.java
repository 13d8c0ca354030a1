// Stand-in for Minecraft's net.minecraft.client.renderer.entity.LivingEntityRenderer, written from the mod's callers.
package net.minecraft.client.renderer.entity;

import java.util.ArrayList;
import java.util.List;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.LivingEntity;

public abstract class LivingEntityRenderer<T extends LivingEntity, S extends LivingEntityRenderState, M extends EntityModel<? super S>>
        extends EntityRenderer<T, S> implements RenderLayerParent<S, M> {
    protected M model;
    protected final List<RenderLayer<S, M>> layers = new ArrayList<>();

    public LivingEntityRenderer(EntityRendererProvider.Context context, M model, float shadowRadius) {
        super(context);
        this.model = model;
        this.shadowRadius = shadowRadius;
    }

    protected final boolean addLayer(RenderLayer<S, M> layer) { return layers.add(layer); }

    @Override public M getModel() { return model; }

    public abstract Identifier getTextureLocation(S state);

    @Override public void extractRenderState(T entity, S state, float partialTick) {
        super.extractRenderState(entity, state, partialTick);
        state.bodyRot = entity.yBodyRot;
        state.yRot = entity.getYHeadRot() - entity.yBodyRot;
        state.xRot = entity.getXRot();
        state.deathTime = entity.deathTime > 0 ? entity.deathTime + partialTick : 0F;
        state.hasRedOverlay = entity.hurtTime > 0 || entity.deathTime > 0;
        if (state instanceof net.minecraft.client.renderer.entity.state.HumanoidRenderState humanoid) {
            humanoid.swimAmount = entity.getSwimAmount(partialTick);
            humanoid.isVisuallySwimming = entity.isVisuallySwimming();
        }
    }

    protected void scale(S state, PoseStack pose) {}

    @Override public void submit(S state, PoseStack pose, SubmitNodeCollector collector, CameraRenderState camera) {
        pose.pushPose();
        // Turns by body yaw only, whereas the game also tips dying, sleeping and upside-down
        // entities at this step.
        pose.mulPose(Axis.YP.rotationDegrees(180.0F - state.bodyRot));
        scale(state, pose);
        pose.scale(-1.0F, -1.0F, 1.0F);
        pose.translate(0.0F, -1.501F, 0.0F);
        model.setupAnim(state);
        // No overlay is ever passed, so hasRedOverlay has no visible effect here, unlike the
        // game's red hurt tint.
        collector.submitModel(model, state, pose, model.renderType(getTextureLocation(state)), state.lightCoords,
            OverlayTexture.NO_OVERLAY, state.outlineColor);
        for (RenderLayer<S, M> layer : layers) layer.submit(pose, collector, state.lightCoords, state, state.yRot, state.xRot);
        pose.popPose();
        super.submit(state, pose, collector, camera);
    }
}
