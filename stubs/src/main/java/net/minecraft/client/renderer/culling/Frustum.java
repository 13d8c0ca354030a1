// Stand-in for Minecraft's net.minecraft.client.renderer.culling.Frustum, written from the mod's callers.
package net.minecraft.client.renderer.culling;

import org.joml.FrustumIntersection;
import org.joml.Matrix4f;
import net.minecraft.world.phys.AABB;

/** The camera's view volume; with no matrices set every box counts as visible. */
public class Frustum {
    private FrustumIntersection intersection;
    private double camX, camY, camZ;

    public Frustum() {}
    public Frustum(Matrix4f frustum, Matrix4f projection) { calculateFrustum(frustum, projection); }

    public void calculateFrustum(Matrix4f frustum, Matrix4f projection) {
        intersection = new FrustumIntersection(new Matrix4f(projection).mul(frustum));
    }
    public void prepare(double x, double y, double z) { camX = x; camY = y; camZ = z; }

    public boolean isVisible(AABB box) {
        if (intersection == null) return true;
        return intersection.testAab((float) (box.minX - camX), (float) (box.minY - camY), (float) (box.minZ - camZ),
            (float) (box.maxX - camX), (float) (box.maxY - camY), (float) (box.maxZ - camZ));
    }
}
