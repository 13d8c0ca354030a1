/*
 * Draws a RecallDisplayEntity from its RecallPacket: a two-sided textured aperture quad, then,
 * after 10 ticks, a hand mesh that scales in and out. Drawing happens only while age, measured in
 * game ticks plus partial tick since packet.start(), lies between 0 and 112. Everything is rotated
 * by the packet yaw first, so the aperture and hand share that frame.
 */
package com.dorrolia.scorchedarchitect.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.dorrolia.scorchedarchitect.core.CinematicMath;
import com.dorrolia.scorchedarchitect.core.HandArticulation;
import com.dorrolia.scorchedarchitect.core.RecallMath;
import com.dorrolia.scorchedarchitect.entity.RecallDisplayEntity;
import com.dorrolia.scorchedarchitect.network.RecallPacket;

import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;

/// <summary>Draws the recall aperture and the hand reaching out of it.</summary>
public final class RecallDisplayRenderer extends PortMeshEntityRenderer<RecallDisplayEntity> {
    private static final Identifier PORTAL = Identifier.fromNamespaceAndPath(
            "scorchedarchitect", "textures/effect/recall_aperture.png");

    public RecallDisplayRenderer(EntityRendererProvider.Context context) {
        super(context);
        // A zero radius means no shadow is drawn under the effect.
        this.shadowRadius = 0;
    }

    @Override
    public Identifier getTextureLocation(RecallDisplayEntity entity) {
        return PORTAL;
    }

    @Override
    public boolean shouldRender(RecallDisplayEntity entity, Frustum frustum,
                                double x, double y, double z, float partialTicks) {
        // The frustum is ignored; 36_864 is 192 squared, so the effect renders within 192 blocks
        // of x, y, z.
        return !entity.isRemoved() && entity.distanceToSqr(x, y, z) < 36_864;
    }

    @Override
    protected boolean drawsInShadow() {
        return false;
    }

    @Override
    public void draw(RecallDisplayEntity entity, float entityYaw, float partialTick, PoseStack pose,
                     PortVertexSource buffers, int packedLight) {
        RecallPacket packet = entity.packet();
        if (packet == null) return;
        // For example, game time 1050 with partial tick 0.5 and start 1000 gives age 50.5.
        double age = (double) entity.level().getGameTime() + partialTick - packet.start();
        if (age < 0 || age > 112.0) return;
        pose.pushPose();
        pose.rotate(Axis.YP.rotationDegrees(-packet.yaw()));
        double open = RecallMath.open(age);
        // The aperture's half-size is 3.35 × RecallMath.open(age).
        double radius = 3.35 * open;
        VertexConsumer out = buffers.getBuffer(RenderTypes.entityCutout(PORTAL));
        // Corner q maps to UV (0,0), (1,0), (1,1), (0,1) and to x = (2u − 1)·radius, y = 2.4 + (1
        // − 2v)·radius, at z = 6. The back side (side −1) emits the corners in reverse order with
        // a negated normal, so it faces the other way. A blue packet tints green down to 0.80.
        for (int side : new int[]{1, -1}) for (int i = 0; i < 4; i++) {
            int q = side == 1 ? i : 3 - i;
            float u = q == 1 || q == 2 ? 1 : 0, v = q >= 2 ? 1 : 0;
            out.addVertex(pose.last().pose(), (float) ((u * 2 - 1) * radius),
                                    (float) (2.4 + (1 - v * 2) * radius), 6f)
                    .setColor(1f, packet.blue() ? 0.80f : 1f, 1f, 1f).setUv(u, v)
                    .setOverlay(OverlayTexture.NO_OVERLAY)
                    // Full brightness.
                    .setLight(15728880)
                    .setNormal(pose.last(), 0, 0, side);
        }
        if (age > 10) {
            CinematicMath.Point hp = RecallMath.hand(age);
            pose.pushPose();
            pose.translate(hp.x(), hp.y(), hp.z());
            // The scale rises over ages 10–24 through smooth((age − 10) / 14) and falls again from
            // age 100 through smooth((age − 100) / 12); the product of the two is the hand scale.
            double hs = CinematicMath.smooth((age - 10) / 14.0)
                    * (1 - CinematicMath.smooth((age - 98.0 - 2.0) / 12.0));
            pose.scale((float) hs, (float) hs, (float) hs);
            HandArticulation.Rotation rr = RecallMath.rotation(age);
            // The hand's rotations are applied to the pose in the order roll (Z), then yaw (Y),
            // then pitch (X).
            pose.rotate(Axis.ZP.rotation((float) rr.roll()));
            pose.rotate(Axis.YP.rotation((float) rr.yaw()));
            pose.rotate(Axis.XP.rotation((float) rr.pitch()));
            RecallHandMesh.render(pose, buffers, RecallMath.close(age), packet.blue());
            pose.popPose();
        }
        pose.popPose();
    }
}
