package com.dorrolia.scorchedarchitect.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;

/**
 * The recall hand: a palm with four three-jointed fingers and a two-jointed thumb, curled by the
 * grip. Built lazily and dropped on resource reload.
 */
public final class RecallHandMesh {
    /** Per digit: root x, root y, width, then the segment lengths; the last row is the thumb. */
    private static double[][] digits;

    private RecallHandMesh() {}

    private static double[][] digits() {
        if (digits == null) digits = new double[][] {
                {-0.375, 1.1, 0.2, 0.45, 0.35, 0.3}, {-0.125, 1.1, 0.22, 0.5, 0.38, 0.3},
                {0.125, 1.1, 0.22, 0.48, 0.36, 0.3}, {0.375, 1.1, 0.2, 0.4, 0.3, 0.26},
                {0.55, 0.25, 0.22, 0.4, 0.34}};
        return digits;
    }

    public static void warmup() { digits(); }

    public static void invalidate() { digits = null; }

    public static void render(PoseStack pose, PortVertexSource buffers, double close, boolean blue) {
        render(pose, buffers, close, blue, 0.0);
    }

    /**
     * grip 0 is an open hand and 1 a closed fist. extra widens the cupped hollow by that many
     * model units, so a camera held in the fist stays outside the fingers.
     */
    public static void render(PoseStack pose, PortVertexSource buffers, double grip, boolean blue, double extra) {
        VertexConsumer out = buffers.getBuffer(RenderTypes.entityCutout(blue ? ArchitectTextures.BLUE : ArchitectTextures.BASE));
        int light = 0xF000F0, overlay = OverlayTexture.NO_OVERLAY;
        double curl = Math.max(0.0, Math.min(1.0, grip));
        AshfallMeshes.box(pose, out, -0.5, 0.0, -0.15, 1.0, 1.1, 0.3, light, overlay, 1f, 1f, 1f, 1f);
        double[][] all = digits();
        for (int i = 0; i < all.length; i++) {
            double[] digit = all[i];
            boolean thumb = i == all.length - 1;
            pose.pushPose();
            pose.translate(digit[0], digit[1], -0.15 * extra / (1.0 + extra));
            if (thumb) pose.rotate(Axis.ZP.rotationDegrees(-35f));
            for (int s = 3; s < digit.length; s++) {
                // Each joint folds toward the palm side (-z); the middle joint folds furthest.
                float bend = (float) (curl * (s == 4 ? 95.0 : 75.0) / (1.0 + 0.25 * extra));
                pose.rotate(Axis.XP.rotationDegrees(-bend));
                AshfallMeshes.box(pose, out, -digit[2] / 2, 0.0, -0.11, digit[2], digit[s], 0.22,
                        light, overlay, 1f, 1f, 1f, 1f);
                pose.translate(0.0, digit[s], 0.0);
            }
            pose.popPose();
        }
    }
}
