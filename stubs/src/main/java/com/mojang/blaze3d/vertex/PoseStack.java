// Stand-in for Minecraft's com.mojang.blaze3d.vertex.PoseStack, written from the mod's callers.
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;
import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.joml.Quaternionfc;
import com.mojang.math.Axis;

public class PoseStack {
    private final Deque<Pose> poses = new ArrayDeque<>();

    public PoseStack() { poses.addLast(new Pose(new Matrix4f(), new Matrix3f())); }

    public void translate(double x, double y, double z) { translate((float) x, (float) y, (float) z); }
    public void translate(float x, float y, float z) { poses.getLast().pose.translate(x, y, z); }
    public void translate(org.joml.Vector3fc v) { translate(v.x(), v.y(), v.z()); }

    public void scale(float x, float y, float z) {
        Pose p = poses.getLast();
        p.pose.scale(x, y, z);
        if (Math.abs(x) == Math.abs(y) && Math.abs(y) == Math.abs(z)) {
            if (x < 0F || y < 0F || z < 0F) p.normal.scale(Math.signum(x), Math.signum(y), Math.signum(z));
        } else {
            p.normal.scale(1F / x, 1F / y, 1F / z);
        }
    }

    public void mulPose(Quaternionfc rotation) {
        Pose p = poses.getLast();
        p.pose.rotate(rotation);
        p.normal.rotate(rotation);
    }
    public void rotate(Quaternionfc rotation) { mulPose(rotation); }
    public void rotateDegrees(Axis axis, float degrees) { mulPose(axis.rotationDegrees(degrees)); }
    public void rotateAround(Quaternionfc rotation, float x, float y, float z) {
        Pose p = poses.getLast();
        p.pose.rotateAround(rotation, x, y, z);
        p.normal.rotate(rotation);
    }

    public void mulPose(Matrix4fc matrix) {
        Pose p = poses.getLast();
        p.pose.mul(matrix);
        Matrix3f n = new Matrix3f();
        matrix.normal(n);
        p.normal.mul(n);
    }

    public void pushPose() { poses.addLast(new Pose(poses.getLast())); }
    public void popPose() {
        if (poses.size() <= 1) throw new IllegalStateException("Pose stack underflow");
        poses.removeLast();
    }
    public Pose last() { return poses.getLast(); }
    public boolean isEmpty() { return poses.size() == 1; }
    public void setIdentity() { Pose p = poses.getLast(); p.pose.identity(); p.normal.identity(); }

    /** pushPose */
    public void m_85836_() { pushPose(); }
    /** translate */
    public void m_85837_(double x, double y, double z) { translate(x, y, z); }
    /** popPose */
    public void m_85849_() { popPose(); }
    /** last */
    public Pose m_85850_() { return last(); }

    public static final class Pose {
        final Matrix4f pose;
        final Matrix3f normal;

        Pose(Matrix4f pose, Matrix3f normal) { this.pose = pose; this.normal = normal; }
        Pose(Pose other) { this(new Matrix4f(other.pose), new Matrix3f(other.normal)); }

        public Matrix4f pose() { return pose; }
        public Matrix3f normal() { return normal; }
        public void set(Pose other) { pose.set(other.pose); normal.set(other.normal); }
        public Pose copy() { return new Pose(this); }

        /**
         * Always normalizes the result here. Minecraft's Pose skips the normalize while its
         * normals are still trusted, for example after only uniform scaling, and this stub keeps
         * no such flag.
         */
        public org.joml.Vector3f transformNormal(float x, float y, float z, org.joml.Vector3f out) {
            return normal.transform(x, y, z, out).normalize();
        }
    }
}
