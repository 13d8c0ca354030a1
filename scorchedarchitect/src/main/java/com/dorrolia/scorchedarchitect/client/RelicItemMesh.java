package com.dorrolia.scorchedarchitect.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;

/**
 * Item meshes for the relics: variant 0 the galaxy relic, 1 the bow, 3 the awakened bow, 2 the
 * sword, 4 the awakened sword. Part tables are built lazily and dropped on resource reload.
 */
public final class RelicItemMesh {
    private static final Identifier MATERIAL =
            Identifier.fromNamespaceAndPath("scorchedarchitect", "textures/item3d/celestial_material.png");
    private static final Identifier WHITE =
            Identifier.fromNamespaceAndPath("scorchedarchitect", "textures/effect/sundering_white.png");
    /** Boxes {x, y, z, w, h, d} per variant kind: 0 relic, 1 bow grip, 2 sword. */
    private static double[][][] parts;

    private RelicItemMesh() {}

    private static double[][][] parts() {
        if (parts == null) parts = new double[][][] {
                {{-0.2, -0.2, -0.2, 0.4, 0.4, 0.4}},
                {{-0.04, -0.12, -0.04, 0.08, 0.24, 0.08}},
                {{-0.04, -0.1, -0.015, 0.08, 0.95, 0.03}, {-0.18, -0.16, -0.05, 0.36, 0.06, 0.1},
                        {-0.03, -0.46, -0.03, 0.06, 0.3, 0.06}, {-0.05, -0.52, -0.05, 0.1, 0.06, 0.1}}};
        return parts;
    }

    public static void invalidate() { parts = null; }

    /** draw is the ticks the bow has been drawn (negative when not drawn); a full draw takes 20. */
    public static void render(int variant, double age, double draw, boolean drawing, PoseStack pose,
            PortVertexSource buffers, int light, int overlay) {
        VertexConsumer out = buffers.getBuffer(RenderTypes.entityCutout(MATERIAL));
        boolean bow = variant == 1 || variant == 3, sword = variant == 2 || variant == 4;
        boolean awakened = variant == 3 || variant == 4;
        pose.pushPose();
        if (!bow && !sword) pose.rotate(Axis.YP.rotationDegrees((float) (age * 2.0 % 360.0)));
        for (double[] b : parts()[bow ? 1 : sword ? 2 : 0])
            AshfallMeshes.box(pose, out, b[0], b[1], b[2], b[3], b[4], b[5], light, overlay, 1f, 1f, 1f, 1f);
        double pull = drawing && draw > 0 ? Math.min(1.0, draw / 20.0) : 0.0;
        if (bow) bow(pose, out, pull, light, overlay, 1f);
        if (awakened) {
            // A pulsing full-bright sheath around the weapon.
            float glow = (float) (0.35 + 0.2 * Math.sin(age * 0.2));
            VertexConsumer shine = buffers.getBuffer(RenderTypes.entityTranslucentEmissive(WHITE));
            if (sword) AshfallMeshes.box(pose, shine, -0.07, -0.12, -0.035, 0.14, 1.0, 0.07, 0xF000F0, overlay,
                    1f, 0.55f, 0.2f, glow);
            else bow(pose, shine, pull, 0xF000F0, overlay, glow);
        }
        pose.popPose();
    }

    /** The ghost bow an arrow leaves: the bow outline fading over its life. */
    public static void renderGhost(double age, double life, PoseStack pose, PortVertexSource buffers) {
        float alpha = (float) Math.max(0.0, 1.0 - age / Math.max(1.0, life));
        if (alpha <= 0f) return;
        bow(pose, buffers.getBuffer(RenderTypes.entityTranslucentEmissive(WHITE)), 0.0, 0xF000F0,
                OverlayTexture.NO_OVERLAY, alpha);
    }

    /** Two limbs of four segments each, bending further with the pull, and the string drawn back. */
    private static void bow(PoseStack pose, VertexConsumer out, double pull, int light, int overlay, float alpha) {
        for (int side : new int[] {1, -1}) {
            pose.pushPose();
            pose.translate(0.0, side * 0.12, 0.0);
            for (int s = 0; s < 4; s++) {
                pose.rotate(Axis.XP.rotationDegrees((float) (side * (8.0 + 10.0 * pull))));
                AshfallMeshes.box(pose, out, -0.03, side > 0 ? 0.0 : -0.16, -0.02, 0.06, 0.16, 0.04,
                        light, overlay, 1f, 1f, 1f, alpha);
                pose.translate(0.0, side * 0.16, 0.0);
            }
            pose.popPose();
        }
        double back = 0.12 + 0.25 * pull;
        AshfallMeshes.box(pose, out, -0.006, -0.62, back, 0.012, 1.24, 0.012, light, overlay, 1f, 1f, 1f, alpha);
    }
}
