/*
 * Renders horizon arrow entities through the shared port mesh renderer, handing the whole draw to
 * AugmentVisualMesh with a fixed white texture.
 */
package com.dorrolia.scorchedarchitect.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.dorrolia.scorchedarchitect.entity.HorizonArrowEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.Identifier;

public final class HorizonArrowRenderer extends PortMeshEntityRenderer<HorizonArrowEntity> {
    public HorizonArrowRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public Identifier getTextureLocation(HorizonArrowEntity entity) {
        return AugmentVisualMesh.WHITE;
    }

    @Override
    public void draw(HorizonArrowEntity entity, float yaw, float partial,
                     PoseStack pose, PortVertexSource source, int light) {
        // Only entity, partial tick, pose and vertex source are passed on. The yaw and light given
        // to draw are not used.
        AugmentVisualMesh.draw(entity, partial, pose, source);
    }
}
