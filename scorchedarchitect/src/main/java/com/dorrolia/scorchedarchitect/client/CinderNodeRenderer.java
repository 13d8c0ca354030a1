/*
 * Renders a cinder node in one of two looks chosen by healing(). While healing it draws three
 * nested, tilted and spinning cubes with the vanilla end crystal texture. Otherwise it draws a
 * spinning pale double pyramid with two gold rings, using shared helpers from
 * ReferenceAttackRenderer. The model parts are baked once in the constructor and reused every
 * frame.
 */
package com.dorrolia.scorchedarchitect.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.dorrolia.scorchedarchitect.entity.CinderNodeEntity;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

public final class CinderNodeRenderer extends PortMeshEntityRenderer<CinderNodeEntity> {
    private static final Identifier CRYSTAL =
            Identifier.fromNamespaceAndPath("minecraft", "textures/entity/end_crystal/end_crystal.png");
    private final ModelPart glass, cube;

    public CinderNodeRenderer(EntityRendererProvider.Context c) {
        super(c);
        // No ground shadow is drawn under the node.
        shadowRadius = 0;
        ModelPart model = crystalParts();
        glass = model.getChild("glass");
        cube = model.getChild("cube");
    }

    private static ModelPart crystalParts() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        // Two equal 8-unit boxes that differ only in texture offset, (0,0) for the glass shell and
        // (32,0) for the core, on a 64×32 texture.
        root.addOrReplaceChild("glass",
                CubeListBuilder.create().texOffs(0, 0).addBox(-4, -4, -4, 8, 8, 8),
                PartPose.ZERO);
        root.addOrReplaceChild("cube",
                CubeListBuilder.create().texOffs(32, 0).addBox(-4, -4, -4, 8, 8, 8),
                PartPose.ZERO);
        return LayerDefinition.create(mesh, 64, 32).bakeRoot();
    }

    @Override protected boolean drawsInShadow() { return false; }

    @Override public Identifier getTextureLocation(CinderNodeEntity e) {
        return e.healing() ? CRYSTAL : ReferenceAttackRenderer.WHITE;
    }

    @Override public void draw(CinderNodeEntity e, float yaw, float partial, PoseStack p,
                               PortVertexSource buffers, int light) {
        if (ShaderPackCompat.shadowPass()) return;
        double age = e.tickCount + partial;
        p.pushPose(); p.translate(0, .70, 0);
        if (e.healing()) {
            VertexConsumer v = buffers.getBuffer(RenderTypes.entityCutout(CRYSTAL));
            // Spins 3 degrees per tick.
            float turn = (float) (age * 3.0);
            p.scale(2.0f, 2.0f, 2.0f);
            p.rotate(Axis.YP.rotationDegrees(turn));
            // Tilts 60 degrees about the unit diagonal (√0.5, 0, √0.5) in the XZ plane.
            Quaternionf tilt = new Quaternionf().setAngleAxis(
                    (float) (Math.PI / 3.0), (float) Math.sqrt(.5), 0, (float) Math.sqrt(.5));
            p.rotate(tilt);
            // Full-bright light, with colours given as ARGB ints at full alpha.
            glass.render(p, v, 15728880, OverlayTexture.NO_OVERLAY, 0xFF61E0FF);
            // Each inner layer is 0.875 the size of the one before and adds one more tilt and spin
            // on top of the transforms already applied, so the inner layers move relative to the
            // outer ones.
            p.scale(0.875f, 0.875f, 0.875f);
            p.rotate(tilt);
            p.rotate(Axis.YP.rotationDegrees(turn));
            glass.render(p, v, 15728880, OverlayTexture.NO_OVERLAY, 0xFFFFB851);
            p.scale(0.875f, 0.875f, 0.875f);
            p.rotate(tilt);
            p.rotate(Axis.YP.rotationDegrees(turn));
            cube.render(p, v, 15728880, OverlayTexture.NO_OVERLAY, 0xFFFFAD1E);
        } else {
            VertexConsumer v = buffers.getBuffer(ReferenceAttackRenderer.INK);
            for (int side : new int[]{-1, 1}) {
                for (int i = 0; i < 4; i++) {
                    double a = i * Math.PI / 2 + age * 0.045;
                    double b = (i + 1) * Math.PI / 2 + age * 0.045;
                    // Passing tip twice makes each quad a triangle; four per side, at radius 0.5
                    // and height ±0.70, form a double pyramid turning at 0.045 radians per tick.
                    Vec3 tip = new Vec3(0, side * 0.70, 0);
                    Vec3 x = new Vec3(Math.cos(a) * .5, 0, Math.sin(a) * .5);
                    Vec3 y = new Vec3(Math.cos(b) * .5, 0, Math.sin(b) * .5);
                    ReferenceAttackRenderer.quad(p, v, tip, x, y, tip,
                            ReferenceAttackRenderer.PALE, 0.95f);
                }
            }
            // The two gold rings are set on different axes, and their final age-based arguments
            // run with opposite signs.
            ReferenceAttackRenderer.ring(p, v, Vec3.ZERO, new Vec3(.3, 1, .2), 0.95,
                    0.045, ReferenceAttackRenderer.GOLD, 0.8f, age * 0.035);
            ReferenceAttackRenderer.ring(p, v, Vec3.ZERO, new Vec3(1, .3, 0), 0.8,
                    0.035, ReferenceAttackRenderer.GOLD, 0.7f, -age * 0.04);
        }
        p.popPose();
    }
}
