// Stand-in for GeckoLib's com.geckolib.renderer.GeoEntityRenderer, written from the mod's callers.
package com.geckolib.renderer;

import java.util.ArrayList;
import java.util.List;
import com.mojang.blaze3d.vertex.PoseStack;
import com.geckolib.animatable.GeoAnimatable;
import com.geckolib.cache.model.BakedGeoModel;
import com.geckolib.constant.DataTickets;
import com.geckolib.model.GeoModel;
import com.geckolib.renderer.base.BoneSnapshots;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.GeoRenderer;
import com.geckolib.renderer.base.RenderPassInfo;
import com.geckolib.renderer.layer.GeoRenderLayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;

/** Renders a GeckoLib entity: fills its state through the model and layers, then submits the model's bones. */
public abstract class GeoEntityRenderer<T extends Entity & GeoAnimatable, R extends EntityRenderState & GeoRenderState>
        extends EntityRenderer<T, R> implements GeoRenderer<T, Void, R> {
    protected final GeoModel<T> model;
    protected final List<GeoRenderLayer<T, Void, R>> renderLayers = new ArrayList<>();
    protected float scaleWidth = 1F, scaleHeight = 1F;

    public GeoEntityRenderer(EntityRendererProvider.Context context, GeoModel<T> model) {
        super(context);
        this.model = model;
    }

    @Override public GeoModel<T> getGeoModel() { return model; }

    public GeoEntityRenderer<T, R> withRenderLayer(GeoRenderLayer<T, Void, R> layer) { renderLayers.add(layer); return this; }
    public GeoEntityRenderer<T, R> withScale(float scale) { return withScale(scale, scale); }
    public GeoEntityRenderer<T, R> withScale(float width, float height) { scaleWidth = width; scaleHeight = height; return this; }

    public abstract R createRenderState(T animatable, Void relatedObject);

    @Override public R createRenderState() { return createRenderState(null, null); }

    @Override public void extractRenderState(T entity, R state, float partialTick) {
        super.extractRenderState(entity, state, partialTick);
        state.addGeckolibData(DataTickets.PARTIAL_TICK, partialTick);
        state.addGeckolibData(DataTickets.TICK, entity.getTick(entity) + partialTick);
        entity.getAnimatableInstanceCache().getManagerForId(entity.getId()).tick(entity, entity.getTick(entity) + partialTick);
        model.addAdditionalStateData(entity, null, state);
        for (GeoRenderLayer<T, Void, R> layer : renderLayers) layer.addRenderData(entity, null, state, partialTick);
    }

    public void adjustModelBonesForRender(RenderPassInfo<R> pass, BoneSnapshots snapshots) {}

    /**
     * This always gives no overlay and ignores its arguments, so hurt and death never tint the
     * model, unlike GeckoLib's entity renderer.
     */
    public int getPackedOverlay(T animatable, Void relatedObject, float partialTick, float u) { return OverlayTexture.NO_OVERLAY; }

    protected float getDeathMaxRotation(GeoRenderState renderState) { return 90F; }

    public RenderType getRenderType(R renderState, Identifier texture) { return RenderTypes.entityCutout(texture); }

    /**
     * The model is only scaled before it is submitted. GeckoLib's entity renderer also turns it by
     * body yaw and plays the death tilt, and this renderer does neither.
     */
    @Override public void submit(R state, PoseStack pose, SubmitNodeCollector collector, CameraRenderState camera) {
        BakedGeoModel baked = model.getBakedModel(model.getModelResource(state));
        pose.pushPose();
        pose.scale(scaleWidth, scaleHeight, scaleWidth);
        RenderPassInfo<R> pass = new RenderPassInfo<>(state, baked, pose, !state.isInvisible);
        adjustModelBonesForRender(pass, new BoneSnapshots(baked));
        Identifier texture = model.getTextureResource(state);
        int light = state.lightCoords;
        collector.submitCustomGeometry(pose, getRenderType(state, texture), (p, consumer) -> {
            PoseStack stack = new PoseStack();
            stack.last().set(p);
            baked.render(new RenderPassInfo<>(state, baked, stack, true), consumer, light, OverlayTexture.NO_OVERLAY, 0xFFFFFFFF);
        });
        for (GeoRenderLayer<T, Void, R> layer : renderLayers) layer.submitRenderTask(pass, collector);
        pose.popPose();
        super.submit(state, pose, collector, camera);
    }
}
