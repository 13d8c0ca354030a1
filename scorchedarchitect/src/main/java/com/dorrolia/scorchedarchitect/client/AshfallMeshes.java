package com.dorrolia.scorchedarchitect.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;

/** Textured cuboids for ashfall debris: the bolt's rock and the Dyson wall's rows. */
public final class AshfallMeshes {
    public static final Identifier STONE = Identifier.fromNamespaceAndPath("minecraft", "textures/block/blackstone.png");
    public static final Identifier MAGMA = Identifier.fromNamespaceAndPath("scorchedarchitect", "textures/effect/volcanic_orange.png");
    public static final Identifier BLUE = Identifier.fromNamespaceAndPath("scorchedarchitect", "textures/effect/volcanic_blue.png");

    /** Corner indices of each face (bit 0 = max x, bit 1 = max y, bit 2 = max z), counter-clockwise seen from outside. */
    private static final int[][] FACES = {{1, 0, 2, 3}, {4, 5, 7, 6}, {0, 4, 6, 2}, {5, 1, 3, 7}, {0, 1, 5, 4}, {6, 7, 3, 2}};
    private static final float[][] NORMALS = {{0, 0, -1}, {0, 0, 1}, {-1, 0, 0}, {1, 0, 0}, {0, -1, 0}, {0, 1, 0}};

    private AshfallMeshes() {}

    /** A cuboid with its min corner at (x, y, z) and size (w, h, d); each face shows the whole texture. */
    public static void box(PoseStack pose, PortVertexSource buffers, Identifier texture,
            double x, double y, double z, double w, double h, double d, int light) {
        box(pose, buffers.getBuffer(RenderTypes.entityCutout(texture)), x, y, z, w, h, d, light,
                OverlayTexture.NO_OVERLAY, 1f, 1f, 1f, 1f);
    }

    /** The same cuboid into a given consumer, tinted, with the caller's light and overlay. */
    static void box(PoseStack pose, VertexConsumer out, double x, double y, double z, double w, double h, double d,
            int light, int overlay, float r, float g, float b, float a) {
        PoseStack.Pose last = pose.last();
        float[] u = {0, 1, 1, 0}, v = {1, 1, 0, 0};
        for (int f = 0; f < 6; f++) for (int k = 0; k < 4; k++) {
            int c = FACES[f][k];
            out.addVertex(last.pose(), (float) (x + ((c & 1) == 0 ? 0 : w)), (float) (y + ((c & 2) == 0 ? 0 : h)),
                    (float) (z + ((c & 4) == 0 ? 0 : d)))
                    .setColor(r, g, b, a).setUv(u[k], v[k]).setOverlay(overlay)
                    .setLight(light).setNormal(last, NORMALS[f][0], NORMALS[f][1], NORMALS[f][2]);
        }
    }
}
