/*
 * Redraws the whole Oathbound model full-bright with a glow render type, choosing the glow texture
 * by faction.
 */
package com.dorrolia.scorchedarchitect.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;

/** Full-bright glow layer, using the glow texture of the faction's family. */
final class OathboundGlow extends RenderLayer<OathboundRenderState, OathboundModel> {

    OathboundGlow(RenderLayerParent<OathboundRenderState, OathboundModel> parent) {
        super(parent);
    }

    @Override
    public void submit(PoseStack pose, SubmitNodeCollector submit,
                       int light, OathboundRenderState state, float yaw, float partialTicks) {
        // Hostiles use family 3 and others family 1, so a hostile resolves to
        // textures/entity/oathbound_3_glow.png.
        int family = state.hostile ? 3 : 1;
        Identifier texture = Identifier.fromNamespaceAndPath(
                "scorchedarchitect", "textures/entity/oathbound_" + family + "_glow.png");
        // Submits the parent model as already posed for this state, with no overlay and the
        // state's outline color passed through.
        submit.submitModel(getParentModel(), state, pose, ArchitectRenderTypes.glow(texture),
                15728880, OverlayTexture.NO_OVERLAY, state.outlineColor);
    }
}
