/*
 * Draws a faction mark on the Oathbound torso as a render layer. Two small meshes are baked once:
 * crossed bars for hostiles and a four-bar rune otherwise. On each submit the parent model is
 * posed from the state, and the chosen mark is placed in the body part's space. It is then
 * rendered full-bright and translucent in a faction tint, and the built mesh is submitted with the
 * incoming pose stack.
 */
package com.dorrolia.scorchedarchitect.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;

/** Faction mark drawn on the torso: a light rune for allies, a crossed slash for enemies. */
final class OathboundFaction extends RenderLayer<OathboundRenderState, OathboundModel> {

    private static final Identifier WHITE = Identifier.fromNamespaceAndPath(
            "scorchedarchitect", "textures/effect/sundering_white.png");
    /**
     * Both variants are built when the layer is constructed, so submit only picks one and never
     * rebuilds geometry.
     */
    private final ModelPart ally = mark(false);
    private final ModelPart enemy = mark(true);

    OathboundFaction(RenderLayerParent<OathboundRenderState, OathboundModel> parent) {
        super(parent);
    }

    private static ModelPart mark(boolean dark) {
        MeshDefinition def = new MeshDefinition();
        PartDefinition root = def.getRoot();
        if (dark) {
            // Two oblique bars crossing each other.
            for (int side : new int[] {-1, 1}) {
                // Child names carry the side (-1 or 1), so the second pass adds a new bar instead
                // of replacing the first. A z offset of -2.72 with 0.2 depth puts the bar just
                // ahead of the breastplate's front face at -2.5.
                root.addOrReplaceChild("slash" + side, CubeListBuilder.create()
                                .addBox(-0.45f, -3f, 0.0f, 0.9f, 5f, 0.2f),
                        PartPose.offsetAndRotation(side * 1.1f, 5f, -2.72f, 0f, 0f, side * 0.55f));
            }
        } else {
            // Two standing bars, each with a slanted bar below it.
            for (int side : new int[] {-1, 1}) {
                root.addOrReplaceChild("side" + side, CubeListBuilder.create()
                                .addBox(-0.4f, -2f, 0.0f, 0.8f, 3.5f, 0.2f),
                        PartPose.offset(side * 2, 4.2f, -2.72f));
                // Base bars sit at x ±1, under the standing bars at x ±2, and turn by -side*0.7,
                // so each leans opposite to its mirror.
                root.addOrReplaceChild("base" + side, CubeListBuilder.create()
                                .addBox(-0.4f, -1.5f, 0.0f, 0.8f, 3f, 0.2f),
                        PartPose.offsetAndRotation(side * 1, 6f, -2.72f, 0f, 0f, -side * 0.7f));
            }
        }
        return LayerDefinition.create(def, 16, 16).bakeRoot();
    }

    @Override
    public void submit(PoseStack pose, SubmitNodeCollector submit, int light,
                       OathboundRenderState state, float yaw, float partialTick) {
        boolean dark = state.hostile;
        PortMesh.Builder mesh = new PortMesh.Builder();
        // Re-poses the shared parent model from this state, because the body rotation and offsets
        // read next come from it.
        getParentModel().setupAnim(state);
        // Starts from identity, so the mark is built in body-local space; the entity transform
        // comes only from the pose given at submit.
        PoseStack chest = new PoseStack();
        // The torso must be articulated before the mark is composed into it.
        getParentModel().body.translateAndRotate(chest);
        // Full-bright translucent emissive mark, tinted by faction.
        (dark ? enemy : ally).render(chest,
                mesh.getBuffer(RenderTypes.entityTranslucentEmissive(WHITE)),
                15728880, OverlayTexture.NO_OVERLAY, dark ? 0xFFFF380A : 0xFF2EE0FF);
        mesh.freeze().submit(pose, submit);
    }
}
