// Stand-in for GeckoLib's com.geckolib.renderer.base.RenderPassInfo, written from the mod's callers.
package com.geckolib.renderer.base;

import com.mojang.blaze3d.vertex.PoseStack;
import com.geckolib.cache.model.BakedGeoModel;

/** One render pass of a GeckoLib model: its state, model and pose stack. */
public class RenderPassInfo<R extends GeoRenderState> {
    private final R renderState;
    private final BakedGeoModel model;
    private final PoseStack poseStack;
    private final boolean willRender;

    public RenderPassInfo(R renderState, BakedGeoModel model, PoseStack poseStack, boolean willRender) {
        this.renderState = renderState; this.model = model; this.poseStack = poseStack; this.willRender = willRender;
    }

    public R renderState() { return renderState; }
    public BakedGeoModel model() { return model; }
    public PoseStack poseStack() { return poseStack; }
    public boolean willRender() { return willRender; }

    /** Runs the task with the model posed (the pose stack kept balanced). */
    public void renderPosed(Runnable task) {
        poseStack.pushPose();
        try { task.run(); } finally { poseStack.popPose(); }
    }
}
