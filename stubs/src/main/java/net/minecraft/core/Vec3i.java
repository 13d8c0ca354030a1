// Stand-in for Minecraft's net.minecraft.core.Vec3i, written from the mod's callers.
package net.minecraft.core;

public class Vec3i implements Comparable<Vec3i> {
    public static final Vec3i ZERO = new Vec3i(0, 0, 0);
    protected int x;
    protected int y;
    protected int z;

    public Vec3i(int x, int y, int z) { this.x = x; this.y = y; this.z = z; }

    public int getX() { return x; }
    public int getY() { return y; }
    public int getZ() { return z; }
    public int m_123341_() { return getX(); }
    public int m_123342_() { return getY(); }
    public int m_123343_() { return getZ(); }

    public double distSqr(Vec3i o) {
        double dx = getX() - o.getX(), dy = getY() - o.getY(), dz = getZ() - o.getZ();
        return dx * dx + dy * dy + dz * dz;
    }
    public boolean closerThan(Vec3i o, double d) { return distSqr(o) < d * d; }
    public String toShortString() { return getX() + ", " + getY() + ", " + getZ(); }

    @Override public int compareTo(Vec3i o) {
        if (getY() != o.getY()) return Integer.compare(getY(), o.getY());
        if (getZ() != o.getZ()) return Integer.compare(getZ(), o.getZ());
        return Integer.compare(getX(), o.getX());
    }
    @Override public boolean equals(Object o) {
        return o instanceof Vec3i v && v.getX() == getX() && v.getY() == getY() && v.getZ() == getZ();
    }
    @Override public int hashCode() { return (getY() + getZ() * 31) * 31 + getX(); }
    @Override public String toString() { return getClass().getSimpleName() + "{x=" + getX() + ", y=" + getY() + ", z=" + getZ() + "}"; }
}
