/*
 * Decides which material a local (u, v, h) point of the figure gets, with null meaning the terrain
 * there is left alone. at tests its shapes in a fixed order and returns on the first hit, so an
 * earlier shape wins wherever two overlap. box and capsule supply the rounded-box and
 * segment-distance tests it uses. ground reshapes terrain height on its own, and river with
 * riverCenter marks a winding band of columns; ground, river and at do not call one another.
 */
package com.dorrolia.scorchedarchitect.core;

/**
 * Shapes of a giant reclining figure set into the landform: temple, torso,
 * shoulder, upper arm, elbow, forearm, palm, four fingers and a thumb.
 */
public final class BuriedColossus {
    private BuriedColossus() {}

    /**
     * True when the point lies inside an origin-centred box with half-extents a, b, c whose edges
     * are rounded with radius bevel: the box is shrunk by bevel, and the point must be within
     * bevel of that core. With a = 18 and bevel = 5, x = 18 on the axis is inside (dx = 5), but
     * the corner (18, 18, 18) gives 75 > 25.
     */
    private static boolean box(double x, double y, double z, double a, double b,
                               double c, double bevel) {
        double dx = Math.max(0.0, Math.abs(x) - (a - bevel));
        double dy = Math.max(0.0, Math.abs(y) - (b - bevel));
        double dz = Math.max(0.0, Math.abs(z) - (c - bevel));
        return dx * dx + dy * dy + dz * dz <= bevel * bevel;
    }

    /**
     * Distance from the point to the segment A to B; callers compare it with a radius to get a
     * capsule.
     */
    private static double capsule(double x, double y, double z, double ax,
                                  double ay, double az, double bx, double by,
                                  double bz) {
        double dx = bx - ax, dy = by - ay, dz = bz - az;
        // t is the point's projection as a fraction of AB, clamped to [0, 1] so points past either
        // end measure to that endpoint, giving round caps.
        double t = Math.max(0, Math.min(1,
                ((x - ax) * dx + (y - ay) * dy + (z - az) * dz)
                        / (dx * dx + dy * dy + dz * dz)));
        return Math.sqrt(Math.pow(x - ax - t * dx, 2)
                + Math.pow(y - ay - t * dy, 2)
                + Math.pow(z - az - t * dz, 2));
    }

    public static double riverCenter(int v) {
        // The centre swings up to 4 either side of u = 97 as v changes.
        return 97 + Math.sin(v * 0.032) * 4.0;
    }

    public static boolean river(int u, int v) {
        // At v = 0 the centre is 97, so u from 92 to 102 qualifies.
        return Math.abs(u - riverCenter(v)) < 6.0;
    }

    /** Blends the natural height towards the shaped floor, fading out towards the edges. */
    public static int ground(int u, int v, int natural, int floor) {
        // edge is the blend weight: Chebyshev distance max(|u|, |v|) minus 91, scaled over 32
        // blocks and passed through MotionCurves.ease; 1 applies the target fully, 0 keeps the
        // natural height.
        double edge = 1.0 - MotionCurves.ease((Math.max(Math.abs(u), Math.abs(v)) - 91) / 32.0);
        // Rises 0.48 per block of v past 13, clamped to 0..29 (capped near v = 74), plus a sine
        // ripple of amplitude 4.
        double drift = Math.max(0, Math.min(29, (v - 13) * 0.48))
                + 4.0 * Math.sin(u * 0.035 + v * 0.027);
        // Columns with u > 5 and v from -18 to 34 drop that and sit at floor - 5.
        if (u > 5 && Math.abs(v - 8) < 27) drift = -1;
        return (int) Math.round(natural + (floor - 4 + drift - natural) * edge);
    }

    /** Owned material at a local coordinate; null leaves the terrain untouched. */
    public static ArenaLayout.Material at(int u, int v, int h) {
        // Outside this region everything is terrain.
        if (h < -36 || h > 58 || u < -75 || u > 124 || v < -57 || v > 59) return null;
        // Temple coordinates, centred at u = -39, v = -38, h = 23.
        int x = u + 39, z = v + 38, y = h - 23;
        // Temple block with openings cut into its south face.
        if (box(x, y, z, 18, 20, 18, 5.0)) {
            // Openings at h 25 to 29 in columns 5 to 12 from the middle: z -18 to -12 is cut to
            // air, and z -11 and -10 behind it are magma.
            if (z <= -10 && h >= 25 && h <= 29 && Math.abs(x) >= 5
                    && Math.abs(x) <= 12)
                return z <= -12 ? ArenaLayout.Material.AIR : ArenaLayout.Material.MAGMA;
            if (z <= -13 && h >= 13 && h <= 17 && Math.abs(x) <= 9) {
                // Pillars stay at x = -9, -5, -1, 3 and 7; between them the front (z <= -16) is
                // air and z -15 to -13 is charcoal.
                return Math.floorMod(x + 9, 4) == 0
                        ? ArenaLayout.Material.POLISHED_BASALT
                        : z <= -16 ? ArenaLayout.Material.AIR
                        : ArenaLayout.Material.CHARCOAL;
            }
            if (z <= -14 && h >= 30 && h <= 33)
                return ArenaLayout.Material.POLISHED_BASALT;
            if (z <= -13 && Math.abs(x) <= 3 && h >= 18 && h <= 30)
                return ArenaLayout.Material.POLISHED_BLACKSTONE;
            // Inside the outer walls above h = 9 the fill is brick, except umber where |x| >= 12
            // and z <= -14 below h 25; the walls and base fall through to polished basalt.
            if (Math.abs(x) < 14 && h > 9)
                return h >= 40 ? ArenaLayout.Material.BLACKSTONE_BRICKS
                        : z <= -14 && Math.abs(x) >= 12 && h < 25
                        ? ArenaLayout.Material.UMBER
                        : ArenaLayout.Material.BLACKSTONE_BRICKS;
            return ArenaLayout.Material.POLISHED_BASALT;
        }
        // Ridge along the top of the temple.
        if (Math.abs(x) <= 3 && z >= -14 && z <= 14 && h >= 41 && h <= 47)
            return h == 47 ? ArenaLayout.Material.CHISELED_SANDSTONE
                    : ArenaLayout.Material.POLISHED_BASALT;

        // Rotated ellipsoid torso.
        double tx = (u + 26) * 0.96 + (v - 12) * 0.28;
        double tz = (v - 12) * 0.96 - (u + 26) * 0.28;
        // tx and tz rotate (u + 26, v - 12) by a unit rotation (0.96² + 0.28² = 1), giving an
        // ellipsoid with semi-axes 38 and 45 across the ground and 31 upward, centred at h = -7.
        double torso = tx * tx / (38.0 * 38.0) + tz * tz / (45.0 * 45.0)
                + (h + 7) * (h + 7) / (31.0 * 31.0);
        if (torso <= 1.0) {
            // top is the ellipsoid's surface height in this column, so top - k lies k below the
            // surface.
            double top = -7 + 31 * Math.sqrt(Math.max(0.0,
                    1.0 - tx * tx / (38.0 * 38.0) - tz * tz / (45.0 * 45.0)));
            // A wavy crack of magma across the chest, open at the surface.
            double fracture = tx - (3.0 + tz * 0.22 + Math.sin(tz * 0.18) * 2.0);
            // The crack is 3 wide, reaches 4 below the surface and only above h = 0; its top layer
            // is air.
            if (Math.abs(fracture) < 1.5 && h > top - 4 && h > 0)
                return h >= top - 1 ? ArenaLayout.Material.AIR
                        : ArenaLayout.Material.MAGMA;
            // Central strip and banded surface courses.
            if (Math.abs(tx) < 4 && h > top - 3)
                return ArenaLayout.Material.POLISHED_BASALT;
            if (h > top - 2 && Math.floorMod((int) tz + 50, 14) < 2)
                return ArenaLayout.Material.CHISELED_SANDSTONE;
            // Within 3 of the surface it is brick, deeper it is basalt.
            return h > top - 3 ? ArenaLayout.Material.BLACKSTONE_BRICKS
                    : ArenaLayout.Material.BASALT;
        }

        // Shoulder block, then the upper arm as a capsule.
        if (box(u - 13, h - 9, v + 4, 20, 19, 21, 8.0)) {
            // Shoulder box centred at u = 13, h = 9, v = -4; its slanted crack is magma from h 23
            // to 25 and air from 26 up.
            if (Math.abs(u - 13 - (v + 4) * 0.35) < 1.0 && h > 22)
                return h >= 26 ? ArenaLayout.Material.AIR : ArenaLayout.Material.MAGMA;
            // Sandstone courses fall where h is 6 or 7 mod 12, such as h = 6, 7, 18, 19.
            return h <= 23 && Math.abs(v + 4) <= 17
                    ? Math.floorMod(h + 30, 12) < 2
                    ? ArenaLayout.Material.CHISELED_SANDSTONE
                    : ArenaLayout.Material.BLACKSTONE_BRICKS
                    : ArenaLayout.Material.POLISHED_BASALT;
        }
        // capsule is passed h as y and v as z; the arm runs from (24, 7, 1) to (50, 3, 13) in (u,
        // h, v).
        double upper = capsule(u, h, v, 24, 7, 1, 50, 3, 13);
        if (upper <= 10.5)
            return Math.abs(u - 33) < 2 ? ArenaLayout.Material.CHISELED_SANDSTONE
                    : upper > 8.0 ? ArenaLayout.Material.POLISHED_BASALT
                    : ArenaLayout.Material.BASALT;

        // Spherical elbow joint.
        double elbow = Math.sqrt(Math.pow(u - 51, 2) + Math.pow(h - 3, 2)
                + Math.pow(v - 13, 2));
        // Sphere centred just past the upper arm's end, with a polished blackstone shell about 2.4
        // thick.
        if (elbow <= 11.0)
            return elbow > 8.6 ? ArenaLayout.Material.POLISHED_BLACKSTONE
                    : ArenaLayout.Material.BASALT;

        // Forearm leading into the hand.
        double forearm = capsule(u, h, v, 53, 3, 13, 77, 3, 9);
        // The band u 57 to 59 and everything from u 72 on are sandstone.
        if (forearm <= 8.5)
            return u < 72 && (u < 57 || u > 59)
                    ? forearm > 6.7 ? ArenaLayout.Material.BLACKSTONE_BRICKS
                    : ArenaLayout.Material.BASALT
                    : ArenaLayout.Material.CHISELED_SANDSTONE;

        // Palm.
        if (box(u - 89, h - 3, v - 9, 15, 5.5, 14, 3.0)) {
            // Crack along v - 8 = 0.3(u - 84): magma at h 6 and 7, air from 8.
            if (Math.abs(v - 8 - (u - 84) * 0.3) < 1.0 && h >= 6)
                return h >= 8 ? ArenaLayout.Material.AIR : ArenaLayout.Material.MAGMA;
            return h >= 7 ? ArenaLayout.Material.POLISHED_BASALT
                    : ArenaLayout.Material.BLACKSTONE_BRICKS;
        }
        for (int i = 0; i < 4; i++) {
            int fingerZ = -2 + i * 7;
            // Fingers at v = -2, 5, 12, 19 end at u = 116, 119, 116, 113, sloping from h 3 to 1.
            int end = 119 - Math.abs(i - 1) * 3;
            double digit = capsule(u, h, v, 101, 3, fingerZ, end, 1, fingerZ + 2);
            // The fourth finger's segment ends at u = 113, so u > 113 is its rounded cap.
            if (digit <= 2.8) {
                // Leave the tip of the fourth finger open.
                if (i == 3 && u > 113) return null;
                return u >= 109 && u <= 111
                        ? ArenaLayout.Material.POLISHED_BLACKSTONE
                        : ArenaLayout.Material.POLISHED_BASALT;
            }
        }
        // Thumb, made of two capsule segments.
        if (capsule(u, h, v, 83, 3, -1, 91, 2, -16) <= 4.0
                || capsule(u, h, v, 91, 2, -16, 104, 0, -21) <= 3.2)
            return ArenaLayout.Material.POLISHED_BASALT;

        // Rising stair near the temple.
        if (u >= -72 && u <= -66 && v >= -48 && v <= -45 && h >= -2
                && h <= 4 + (u + 72) / 2)
            return h % 4 == 0 ? ArenaLayout.Material.CHISELED_SANDSTONE
                    : ArenaLayout.Material.CRACKED_BLACKSTONE;
        // The stair's top, 4 + (u + 72) / 2 with integer division, runs from 4 at u = -72 to 7 at
        // u = -66.
        return null;
    }
}
