/*
 * Tests whether an oriented box, given by its center, half-extents and three axes, overlaps an
 * axis-aligned box given by its min and max corners. intersects converts the target into a center
 * and half-extents. It then tries the world axes, the box axes, and each box axis crossed with
 * each world axis, passing each one to separated. Any axis that separates the boxes means there is
 * no overlap.
 */
package com.dorrolia.scorchedarchitect.core;

/** Oriented-box tests for held-weapon swing coverage. */
public final class SwingIntersection {
  private SwingIntersection() {}

  public record V(double x, double y, double z) {
    public V subtract(V o) {
      return new V(x - o.x, y - o.y, z - o.z);
    }

    public double dot(V o) {
      return x * o.x + y * o.y + z * o.z;
    }

    public V cross(V o) {
      return new V(y * o.z - z * o.y, z * o.x - x * o.z, x * o.y - y * o.x);
    }
  }

  /**
   * Separating-axis test for an oriented box against an axis-aligned box, including edge-edge
   * axes.
   */
  public static boolean intersects(
      V center, V extents, V xAxis, V yAxis, V zAxis, V min, V max) {
    // For example, min (0,0,0) and max (2,4,6) give a center of (1,2,3) and half-extents of
    // (1,2,3).
    V targetCenter =
        new V((min.x + max.x) * 0.5, (min.y + max.y) * 0.5, (min.z + max.z) * 0.5);
    V targetExtents =
        new V((max.x - min.x) * 0.5, (max.y - min.y) * 0.5, (max.z - min.z) * 0.5);
    V offset = targetCenter.subtract(center);
    V[] swept = {xAxis, yAxis, zAxis};
    V[] world = {new V(1, 0, 0), new V(0, 1, 0), new V(0, 0, 1)};
    for (V axis : world) {
      if (separated(axis, offset, extents, targetExtents, swept)) return false;
    }
    for (V axis : swept) {
      if (separated(axis, offset, extents, targetExtents, swept)) return false;
      for (V edge : world) {
        // When a box axis is parallel to a world axis, this cross product is near zero, and
        // separated ignores it.
        if (separated(axis.cross(edge), offset, extents, targetExtents, swept)) {
          return false;
        }
      }
    }
    return true;
  }

  private static boolean separated(
      V axis, V offset, V extents, V targetExtents, V[] sweptAxes) {
    double length2 = axis.dot(axis);
    // A near-zero axis cannot separate anything, so it reports no separation.
    if (length2 < 1.0e-12) return false;
    // The axis is not normalized, but the radii and the offset projection both scale with its
    // length, so the comparison still holds.
    double sweptRadius =
        extents.x * Math.abs(axis.dot(sweptAxes[0]))
            + extents.y * Math.abs(axis.dot(sweptAxes[1]))
            + extents.z * Math.abs(axis.dot(sweptAxes[2]))
            + targetExtents.x * Math.abs(axis.x)
            + targetExtents.y * Math.abs(axis.y)
            + targetExtents.z * Math.abs(axis.z);
    // The tolerance grows with the axis length, so boxes that only touch count as intersecting.
    return Math.abs(axis.dot(offset)) > sweptRadius + 1.0e-7 * Math.sqrt(length2);
  }
}
