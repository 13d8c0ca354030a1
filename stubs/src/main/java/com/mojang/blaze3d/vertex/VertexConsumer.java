// Stand-in for Minecraft's com.mojang.blaze3d.vertex.VertexConsumer, written from the mod's callers.
package com.mojang.blaze3d.vertex;

import org.joml.Matrix4fc;
import org.joml.Vector3f;
import org.joml.Vector4f;
import net.minecraft.client.resources.model.geometry.BakedQuad;

public interface VertexConsumer {
    VertexConsumer addVertex(float x, float y, float z);
    VertexConsumer setColor(int red, int green, int blue, int alpha);
    VertexConsumer setColor(int argb);
    VertexConsumer setUv(float u, float v);
    VertexConsumer setUv1(int u, int v);
    VertexConsumer setUv2(int u, int v);
    VertexConsumer setNormal(float x, float y, float z);
    default VertexConsumer setUv3(float u, float v) { return this; }
    default VertexConsumer setLineWidth(float width) { return this; }

    default VertexConsumer setColor(float red, float green, float blue, float alpha) {
        return setColor((int) (red * 255F), (int) (green * 255F), (int) (blue * 255F), (int) (alpha * 255F));
    }
    default VertexConsumer setOverlay(int overlay) { return setUv1(overlay & 0xFFFF, overlay >> 16 & 0xFFFF); }
    default VertexConsumer setLight(int light) { return setUv2(light & 0xFFFF, light >> 16 & 0xFFFF); }

    default void addVertex(float x, float y, float z, int argb, float u, float v, int overlay, int light,
                           float nx, float ny, float nz) {
        addVertex(x, y, z).setColor(argb).setUv(u, v).setOverlay(overlay).setLight(light).setNormal(nx, ny, nz);
    }

    default VertexConsumer addVertex(Matrix4fc pose, float x, float y, float z) {
        Vector3f v = pose.transformPosition(x, y, z, new Vector3f());
        return addVertex(v.x, v.y, v.z);
    }
    default VertexConsumer addVertex(PoseStack.Pose pose, float x, float y, float z) {
        return addVertex(pose.pose(), x, y, z);
    }
    default VertexConsumer addVertex(org.joml.Vector3fc v) { return addVertex(v.x(), v.y(), v.z()); }
    default VertexConsumer setNormal(PoseStack.Pose pose, float x, float y, float z) {
        Vector3f n = pose.transformNormal(x, y, z, new Vector3f());
        return setNormal(n.x, n.y, n.z);
    }

    default void putBakedQuad(PoseStack.Pose pose, BakedQuad quad, QuadInstance instance) {
        for (int i = 0; i < 4; i++) {
            Vector3f p = quad.position(i);
            long uv = quad.packedUV(i);
            // Every vertex gets the up normal (0, 1, 0) in this stub, where the game uses the
            // normal of the quad's face.
            addVertex(pose, p.x, p.y, p.z).setColor(instance.color())
                .setUv(Float.intBitsToFloat((int) (uv >>> 32)), Float.intBitsToFloat((int) uv))
                .setOverlay(instance.overlayCoords()).setLight(instance.lightCoords())
                .setNormal(pose, 0F, 1F, 0F);
        }
    }
}
