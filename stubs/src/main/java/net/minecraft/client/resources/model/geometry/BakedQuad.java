// Stand-in for Minecraft's net.minecraft.client.resources.model.geometry.BakedQuad, written from the mod's callers.
package net.minecraft.client.resources.model.geometry;

import org.joml.Vector3f;
import org.joml.Vector3fc;
import net.minecraft.core.Direction;

/** A baked quad: four corners with their packed uv, its facing and material. */
public record BakedQuad(Vector3fc position0, Vector3fc position1, Vector3fc position2, Vector3fc position3,
                        long packedUV0, long packedUV1, long packedUV2, long packedUV3, Direction direction,
                        MaterialInfo materialInfo) {
    public Vector3f position(int vertex) {
        Vector3fc p = switch (vertex) { case 0 -> position0; case 1 -> position1; case 2 -> position2; default -> position3; };
        return new Vector3f(p);
    }
    public long packedUV(int vertex) {
        return switch (vertex) { case 0 -> packedUV0; case 1 -> packedUV1; case 2 -> packedUV2; default -> packedUV3; };
    }

    public record MaterialInfo(int tintIndex, boolean shade, int lightEmission) {
        public boolean isTinted() { return tintIndex != -1; }
    }
}
