/*
 * Renders item entities like the vanilla item renderer, but at full brightness and scaled by
 * CrownMotion.rewardScale of the entity's height relative to y = 176. The light is overridden
 * while the render state is extracted. The scale wraps the parent's submit call.
 */
package com.dorrolia.scorchedarchitect.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.dorrolia.scorchedarchitect.core.CrownMotion;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.ItemEntityRenderer;
import net.minecraft.client.renderer.entity.state.ItemEntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.entity.item.ItemEntity;

public final class RitualRewardRenderer extends ItemEntityRenderer {
    public RitualRewardRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public void submit(ItemEntityRenderState state, PoseStack pose,
                       SubmitNodeCollector collector, CameraRenderState camera) {
        // The scale is driven by the height offset, so an item at y = 180 passes 4.0; the push and
        // pop keep the scale confined to this item.
        float scale = (float) CrownMotion.rewardScale(state.y - 176.0);
        pose.pushPose();
        try {
            pose.scale(scale, scale, scale);
            super.submit(state, pose, collector, camera);
        } finally {
            pose.popPose();
        }
    }

    @Override
    public void extractRenderState(ItemEntity entity, ItemEntityRenderState state, float partialTick) {
        super.extractRenderState(entity, state, partialTick);
        // This replaces whatever light the parent computed with maximum block and sky light.
        state.lightCoords = 0xF000F0;
    }
}
