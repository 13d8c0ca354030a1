/*
 * Renders the return rift entity by handing its age and an eased growth scale to
 * ReturnRiftArt.portal. The renderer casts no shadow and does not draw in shadow.
 */
package com.dorrolia.scorchedarchitect.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.dorrolia.scorchedarchitect.core.MotionCurves;
import com.dorrolia.scorchedarchitect.entity.ReturnRiftEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.Identifier;

public final class ReturnRiftRenderer extends PortMeshEntityRenderer<ReturnRiftEntity> {

    private static final Identifier WHITE =
            Identifier.fromNamespaceAndPath("scorchedarchitect", "textures/effect/sundering_white.png");

    public ReturnRiftRenderer(EntityRendererProvider.Context context) {
        super(context);
        shadowRadius = 0;
    }

    @Override
    protected boolean shouldShowName(ReturnRiftEntity entity, double distanceToCameraSq) {
        // The name is shown only while the local crosshair targets this entity; distance is
        // ignored.
        return Minecraft.getInstance().crosshairPickEntity == entity;
    }

    @Override
    public Identifier getTextureLocation(ReturnRiftEntity entity) {
        // The texture path is the same one used by ReturnRiftArt.SOLID.
        return WHITE;
    }

    @Override
    protected boolean drawsInShadow() {
        return false;
    }

    @Override
    public void draw(
            ReturnRiftEntity entity,
            float defaultAnimationProgress,
            float tickDelta,
            PoseStack poseStack,
            PortVertexSource vertexConsumers,
            int light
    ) {
        // Adding the partial tick to tickCount keeps the animation smooth between ticks. Growth
        // eases over 25 ticks; for example, at 12.5 ticks the scale is ease(.5).
        ReturnRiftArt.portal(vertexConsumers, poseStack, entity.tickCount + tickDelta,
                MotionCurves.ease((entity.tickCount + tickDelta) / 25.0));
    }
}
