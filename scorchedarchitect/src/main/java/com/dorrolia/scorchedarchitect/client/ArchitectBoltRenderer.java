/*
 * The draw path branches once on wave(): wave bolts get a pose turned toward their velocity and a
 * 22-segment crescent on each side, while other bolts get a 0.64-block cube centred on the entity.
 * Each branch pushes and pops its own pose.
 */
package com.dorrolia.scorchedarchitect.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.dorrolia.scorchedarchitect.entity.ArchitectBoltEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

/**
 * Renders bolts either as a two-sided crescent wave aligned with their motion or as a small glowing box.
 */
public final class ArchitectBoltRenderer extends PortMeshEntityRenderer<ArchitectBoltEntity> {
    public ArchitectBoltRenderer(EntityRendererProvider.Context context) { super(context); }
    public Identifier getTextureLocation(ArchitectBoltEntity entity) { return Identifier.fromNamespaceAndPath("scorchedarchitect", "textures/entity/scorched_architect.png"); }

public void draw(ArchitectBoltEntity entity, float yaw, float partial, PoseStack pose, PortVertexSource buffer, int light) {
        if (entity.wave()) {
            pose.pushPose();
            Vec3 v = entity.getDeltaMovement();
            // Yaw from atan2(x, z) points local +Z along horizontal motion.
            pose.rotate(Axis.YP.rotation((float) Math.atan2(v.x, v.z)));
            // Pitch tilts toward vertical motion; a bolt moving straight up has zero horizontal
            // speed, so atan2 gives pi/2 and the pose turns -90 degrees about X.
            pose.rotate(Axis.XP.rotation((float) -Math.atan2(v.y, Math.sqrt(v.x * v.x + v.z * v.z))));
            VertexConsumer vc = buffer.getBuffer(RenderTypes.entityTranslucentEmissive(Identifier.fromNamespaceAndPath("scorchedarchitect", "textures/effect/sundering_white.png")));
            float r = entity.resonant() ? 1.1f : 0.72f;
            // The signs -1 and 1 put mirrored layers above and below the motion plane, so the
            // crescent shows from both sides.
            for (int side : new int[] { -1, 1 }) for (int seg = 0; seg < 22; seg++) {
                // The arc spans plus and minus 0.72 pi, 259.2 degrees in all, cut into 22 equal
                // segments.
                double a0 = -Math.PI * 0.72 + seg * Math.PI * 1.44 / 22.0, a1 = -Math.PI * 0.72 + (seg + 1) * Math.PI * 1.44 / 22.0;
                // Outer edge at radius r with depth squashed to 0.42, inner edge at 0.75 r with
                // depth 0.32, forming a thin band.
                float[][] q = {{(float) Math.sin(a0) * r, side * 0.06f, (float) Math.cos(a0) * r * 0.42f}, {(float) Math.sin(a1) * r, side * 0.06f, (float) Math.cos(a1) * r * 0.42f}, {(float) Math.sin(a1) * r * 0.75f, side * 0.015f, (float) Math.cos(a1) * r * 0.32f}, {(float) Math.sin(a0) * r * 0.75f, side * 0.015f, (float) Math.cos(a0) * r * 0.32f}};
                // Full-bright light and one fixed UV at the texture centre give a flat glowing
                // colour that is cyan when resonant and orange otherwise.
                for (float[] p : q) vc.addVertex(pose.last().pose(), p[0], p[1], p[2]).setColor(entity.resonant() ? 0.2f : 1.0f, entity.resonant() ? 0.85f : 0.6f, 1.0f, 0.94f).setUv(0.5f, 0.5f).setOverlay(OverlayTexture.NO_OVERLAY).setLight(0xf000f0).setNormal(pose.last(), 0f, 1f, 0f);
            }
            pose.popPose();
            return;
        }
        pose.pushPose();
        // The blue flag takes precedence over hostile.
        Identifier texture = entity.blue() ? AshfallMeshes.BLUE : (entity.hostile() ? AshfallMeshes.MAGMA : AshfallMeshes.STONE);
        AshfallMeshes.box(pose, buffer, texture, -0.32, -0.32, -0.32, 0.64, 0.64, 0.64, 0xf000f0);
        pose.popPose();
    }
}
