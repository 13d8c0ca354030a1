/*
 * Converts corpse model boxes from pixel units into world-space boxes. local divides by 16 and
 * negates Z, and place hands points to CinematicMath.localToWorld. box, slices and collisionPieces
 * build axis-aligned bounds from six-value arrays ordered minX, minY, minZ, maxX, maxY, maxZ.
 * collisionPieces reads CorpseShape.BODY, carves out a fixed hip region and sends each remaining
 * piece through slices, which in turn relies on box.
 */
package com.dorrolia.scorchedarchitect.core;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Transforms corpse model boxes into world space.
 */
public final class CorpseSpace {
    private CorpseSpace() {}

    /** Converts model pixels to local block units, flipping Z. */
    public static CinematicMath.Point local(CinematicMath.Point pixelCenter) {
        return new CinematicMath.Point(pixelCenter.x() / 16.0, pixelCenter.y() / 16.0, -pixelCenter.z() / 16.0);
    }
    public static CinematicMath.Point place(CinematicMath.Point local, CinematicMath.Point basis, double yaw) {
        return CinematicMath.localToWorld(local, basis, yaw);
    }
    public static double[] box(double[] b, CinematicMath.Point basis, double yaw) {
        // Only the four X/Z footprint corners at y=0 go through place. The Y bounds are the box's
        // own values offset by basis.y, so yaw turns only the footprint.
        double minX=Double.POSITIVE_INFINITY, minZ=minX, maxX=Double.NEGATIVE_INFINITY, maxZ=maxX;
        for (double x : new double[]{b[0], b[3]}) for (double z : new double[]{b[2], b[5]}) {
            CinematicMath.Point p = place(new CinematicMath.Point(x, 0, z), basis, yaw);
            minX=Math.min(minX,p.x()); maxX=Math.max(maxX,p.x()); minZ=Math.min(minZ,p.z()); maxZ=Math.max(maxZ,p.z());
        }
        return new double[]{minX, basis.y()+b[1], minZ, maxX, basis.y()+b[4], maxZ};
    }
    /** Axis-aligned boxes covering a rotated box; off right angles it is cut into thin Z slices. */
    public static double[][] slices(double[] b, CinematicMath.Point basis, double yaw) {
        // sin(2·yaw) is near zero only at multiples of a quarter turn in radians. There the turned
        // footprint is itself axis-aligned, so one box is exact.
        if (Math.abs(Math.sin(yaw * 2)) < 1.0e-7) return new double[][]{box(b, basis, yaw)};
        // Rotated corners of the X/Z footprint.
        CinematicMath.Point[] c = {
            place(new CinematicMath.Point(b[0],0,b[2]), basis, yaw), place(new CinematicMath.Point(b[3],0,b[2]), basis, yaw),
            place(new CinematicMath.Point(b[3],0,b[5]), basis, yaw), place(new CinematicMath.Point(b[0],0,b[5]), basis, yaw)};
        // The slice count is depth times 8 rounded up, so each slice is at most one eighth of a
        // block deep; a Z depth of 2.3 gives 19 slices.
        double[] ab = box(b, basis, yaw); int n = (int)Math.ceil((ab[5]-ab[2]) * 8.0);
        ArrayList<double[]> out = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            double lo = ab[2] + (ab[5]-ab[2]) * i / n, hi = ab[2] + (ab[5]-ab[2]) * (i + 1) / n;
            double minX = Double.POSITIVE_INFINITY, maxX = Double.NEGATIVE_INFINITY;
            // In a slice, the X range of the convex footprint is reached either at corners lying
            // inside the slice or where edges cross lo or hi, so only those points are checked.
            for (int k = 0; k < 4; k++) {
                CinematicMath.Point a = c[k], d = c[(k+1) % 4];
                if (a.z() >= lo && a.z() <= hi) { minX = Math.min(minX, a.x()); maxX = Math.max(maxX, a.x()); }
                // An edge with no Z change would divide by zero, so it is skipped; its ends are
                // still counted as corners.
                if (Math.abs(d.z()-a.z()) < 1.0e-10) continue;
                for (double z : new double[]{lo, hi}) {
                    double t = (z-a.z()) / (d.z()-a.z());
                    if (t < 0 || t > 1) continue;
                    double x = a.x() + (d.x()-a.x()) * t; minX=Math.min(minX,x); maxX=Math.max(maxX,x);
                }
            }
            // Slices with no X extent are dropped.
            if (maxX - minX > 1.0e-7) out.add(new double[]{minX, ab[1], lo, maxX, ab[4], hi});
        }
        return out.toArray(double[][]::new);
    }
    /**
     * Collision boxes for one body part. Parts overlapping the hip region are
     * split around it; the last 18 parts are never split.
     */
    public static double[][] collisionPieces(int index, CinematicMath.Point basis, double yaw) {
        double[] b = CorpseShape.BODY[index];
        if (index >= CorpseShape.BODY.length - 18) return slices(b, basis, yaw);
        // Region left free of collision.
        double[] hip = {-0.90, 0, 4.20, 0.90, 2.65, 8.00};
        // Faces that only touch count as no overlap, since every test uses <= or >=.
        if (b[3] <= hip[0] || b[0] >= hip[3] || b[4] <= hip[1] || b[1] >= hip[4]
                || b[5] <= hip[2] || b[2] >= hip[5]) return slices(b, basis, yaw);
        ArrayList<double[]> out = new ArrayList<>();
        double[] rem = b.clone();
        // For each axis in turn, the slab below the hip minimum and the slab above its maximum are
        // cut off and rem is clamped, so later axes cut only the narrowed box and no pieces
        // overlap. For example, x from -2 to 2 yields slabs -2..-0.9 and 0.9..2. The last rem, the
        // part inside the hip, is never added.
        for (int a = 0; a < 3; a++) {
            if (rem[a] < hip[a]) { double[] q=rem.clone(); q[a+3]=hip[a]; out.addAll(Arrays.asList(slices(q, basis, yaw))); rem[a]=hip[a]; }
            if (rem[a+3] > hip[a+3]) { double[] q=rem.clone(); q[a]=hip[a+3]; out.addAll(Arrays.asList(slices(q, basis, yaw))); rem[a+3]=hip[a+3]; }
        }
        return out.toArray(double[][]::new);
    }
}
