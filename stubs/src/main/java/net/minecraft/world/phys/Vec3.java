// Stand-in for Minecraft's net.minecraft.world.phys.Vec3, written from the mod's callers.
package net.minecraft.world.phys;

import net.minecraft.core.Vec3i;

public class Vec3 {
    public static final Vec3 ZERO = new Vec3(0, 0, 0);
    public static final Vec3 f_82478_ = ZERO;
    public final double x;
    public final double y;
    public final double z;
    public final double f_82479_;
    public final double f_82480_;
    public final double f_82481_;

    public Vec3(double x, double y, double z) {
        this.x = x; this.y = y; this.z = z;
        this.f_82479_ = x; this.f_82480_ = y; this.f_82481_ = z;
    }

    public Vec3(org.joml.Vector3f v) { this(v.x, v.y, v.z); }

    public static Vec3 atCenterOf(Vec3i p) { return new Vec3(p.getX() + 0.5, p.getY() + 0.5, p.getZ() + 0.5); }
    public static Vec3 atLowerCornerOf(Vec3i p) { return new Vec3(p.getX(), p.getY(), p.getZ()); }
    public static Vec3 atBottomCenterOf(Vec3i p) { return new Vec3(p.getX() + 0.5, p.getY(), p.getZ() + 0.5); }
    public static Vec3 m_82512_(Vec3i p) { return atCenterOf(p); }
    public static Vec3 m_82539_(Vec3i p) { return atBottomCenterOf(p); }

    public static Vec3 directionFromRotation(float xRot, float yRot) {
        // Exact Math.cos and Math.sin here, while Minecraft computes this with its table-based Mth
        // functions, so results can differ slightly in the low digits.
        float c = (float) Math.cos(-yRot * (Math.PI / 180) - Math.PI);
        float s = (float) Math.sin(-yRot * (Math.PI / 180) - Math.PI);
        float pc = (float) -Math.cos(-xRot * (Math.PI / 180));
        float ps = (float) Math.sin(-xRot * (Math.PI / 180));
        return new Vec3(s * pc, ps, c * pc);
    }

    public double x() { return x; }
    public double y() { return y; }
    public double z() { return z; }

    public Vec3 add(Vec3 o) { return add(o.x, o.y, o.z); }
    public Vec3 add(double dx, double dy, double dz) { return new Vec3(x + dx, y + dy, z + dz); }
    public Vec3 subtract(Vec3 o) { return subtract(o.x, o.y, o.z); }
    public Vec3 subtract(double dx, double dy, double dz) { return add(-dx, -dy, -dz); }
    public Vec3 scale(double f) { return multiply(f, f, f); }
    public Vec3 multiply(double fx, double fy, double fz) { return new Vec3(x * fx, y * fy, z * fz); }
    public Vec3 multiply(Vec3 o) { return multiply(o.x, o.y, o.z); }
    public Vec3 reverse() { return scale(-1); }
    public double dot(Vec3 o) { return x * o.x + y * o.y + z * o.z; }
    public Vec3 cross(Vec3 o) { return new Vec3(y * o.z - z * o.y, z * o.x - x * o.z, x * o.y - y * o.x); }
    public double length() { return Math.sqrt(lengthSqr()); }
    public double lengthSqr() { return x * x + y * y + z * z; }
    public double horizontalDistance() { return Math.sqrt(horizontalDistanceSqr()); }
    public double horizontalDistanceSqr() { return x * x + z * z; }
    public Vec3 normalize() {
        double d = length();
        return d < 1.0E-5 ? ZERO : new Vec3(x / d, y / d, z / d);
    }
    public double distanceTo(Vec3 o) { return Math.sqrt(distanceToSqr(o)); }
    public double distanceToSqr(Vec3 o) { return distanceToSqr(o.x, o.y, o.z); }
    public double distanceToSqr(double ox, double oy, double oz) {
        double dx = ox - x, dy = oy - y, dz = oz - z;
        return dx * dx + dy * dy + dz * dz;
    }
    public Vec3 lerp(Vec3 to, double t) { return new Vec3(x + (to.x - x) * t, y + (to.y - y) * t, z + (to.z - z) * t); }
    public Vec3 yRot(float a) {
        // Exact trigonometry here, while Minecraft's yRot uses the table-based Mth.cos and
        // Mth.sin, so results can differ slightly.
        double c = Math.cos(a), s = Math.sin(a);
        return new Vec3(x * c + z * s, y, z * c - x * s);
    }
    public Vec3 xRot(float a) {
        // Exact trigonometry here, while Minecraft's xRot uses the table-based Mth.cos and
        // Mth.sin, so results can differ slightly.
        double c = Math.cos(a), s = Math.sin(a);
        return new Vec3(x, y * c + z * s, z * c - y * s);
    }
    public Vec3 with(net.minecraft.core.Direction.Axis axis, double v) {
        return switch (axis) { case X -> new Vec3(v, y, z); case Y -> new Vec3(x, v, z); case Z -> new Vec3(x, y, v); };
    }
    public double get(net.minecraft.core.Direction.Axis axis) { return axis.choose(x, y, z); }

    public double m_165924_() { return horizontalDistance(); }
    public double m_165925_() { return horizontalDistanceSqr(); }
    public double m_82556_() { return lengthSqr(); }
    public Vec3 m_82490_(double f) { return scale(f); }
    public Vec3 m_82520_(double dx, double dy, double dz) { return add(dx, dy, dz); }
    public double m_82526_(Vec3 o) { return dot(o); }
    public Vec3 m_82541_() { return normalize(); }
    public Vec3 m_82546_(Vec3 o) { return subtract(o); }
    public Vec3 m_82549_(Vec3 o) { return add(o); }
    public double m_82553_() { return length(); }
    public double m_82554_(Vec3 o) { return distanceTo(o); }
    public double m_82557_(Vec3 o) { return distanceToSqr(o); }
    public double m_7096_() { return x; }
    public double m_7098_() { return y; }
    public double m_7094_() { return z; }

    @Override public boolean equals(Object o) {
        return o instanceof Vec3 v && Double.compare(v.x, x) == 0 && Double.compare(v.y, y) == 0 && Double.compare(v.z, z) == 0;
    }
    @Override public int hashCode() { return java.util.Objects.hash(x, y, z); }
    @Override public String toString() { return "(" + x + ", " + y + ", " + z + ")"; }
}
