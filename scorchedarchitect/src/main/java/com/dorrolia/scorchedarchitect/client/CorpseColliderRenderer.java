/*
 * Draws the corpse collider through the shared PortMeshEntityRenderer and supplies only the
 * texture; every collider uses ArchitectTextures.CORPSE.
 */
package com.dorrolia.scorchedarchitect.client;

import com.dorrolia.scorchedarchitect.entity.CorpseColliderEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.Identifier;

public final class CorpseColliderRenderer extends PortMeshEntityRenderer<CorpseColliderEntity> {
    public CorpseColliderRenderer(EntityRendererProvider.Context context) { super(context); }

    @Override
    public Identifier getTextureLocation(CorpseColliderEntity entity) { return ArchitectTextures.CORPSE; }
}
