/*
 * Renders grab anchor entities through the shared mesh renderer, using a plain white texture and
 * no shadow.
 */
package com.dorrolia.scorchedarchitect.client;

import com.dorrolia.scorchedarchitect.entity.GrabAnchorEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.Identifier;

public final class GrabAnchorRenderer extends PortMeshEntityRenderer<GrabAnchorEntity> {

    public GrabAnchorRenderer(EntityRendererProvider.Context context) {
        super(context);
        // A zero radius suppresses the entity's ground shadow.
        this.shadowRadius = 0.0f;
    }

    @Override
    public Identifier getTextureLocation(GrabAnchorEntity entity) {
        return Identifier.fromNamespaceAndPath("minecraft", "textures/misc/white.png");
    }
}
