/*
 * Produces eased motion curves for the ritual. Each curve turns a tick into a frame, then lane()
 * finds the surrounding keys and interpolates between them with curve(), a cubic-bezier easing
 * solved by bisection. A key row holds frame, value, x1, y1, x2 and y2. pose() instead gives each
 * member a fixed corner and a height driven by SovereignRitualMotion's playback time and group
 * lift.
 */
package com.dorrolia.scorchedarchitect.core;

/**
 * Keyframed motion for the ritual.
 *
 * Lane frames run at 3.0 per tick; each key carries its cubic-bezier easing
 * control points for the segment that ends at it.
 */
public final class SovereignRitualKeyframes {
    public record Pose(CinematicMath.Point position, double yaw, double pitch, double roll) {}

    /**
     * One coordinate of a cubic Bezier with end values 0 and 1 and inner control values a and b.
     */
    private static double bez(double u, double a, double b) {
        double omt = 1.0 - u;
        return 3.0 * omt * omt * u * a + 3.0 * omt * u * u * b + u * u * u;
    }

    public static double curve(double input, double x1, double y1, double x2, double y2) {
        if (input <= 0.0) return 0.0;
        if (input >= 1.0) return 1.0;
        double lo = 0.0, hi = 1.0;
        // Bisection on u assumes the x curve rises steadily, which is true when x1 and x2 lie in
        // [0, 1]; 15 halvings pin u to within 1/32768.
        for (int i = 0; i < 15; i++) {
            double mid = (lo + hi) / 2.0;
            if (bez(mid, x1, x2) < input) lo = mid; else hi = mid;
        }
        return bez((lo + hi) / 2.0, y1, y2);
    }

    public static Pose pose(int index, double tick) {
        // floorMod wraps negative indices, so -1 selects lane 3.
        int lane = Math.floorMod(index, 4);
        double[][] springs = {{7.5, 7.5}, {-6.5, 7.5}, {-6.5, -6.5}, {7.5, -6.5}};
        double volta = SovereignRitualMotion.playbackTime(tick);
        double lift = SovereignRitualMotion.groupLift(tick);
        double recoil = 0.12 * SovereignRitualMotion.ease((volta - 272.0) / 0.7)
                * (1.0 - SovereignRitualMotion.ease((volta - 275.0) / 5.0));
        // Yaw, pitch and roll are always zero; only the height changes with time.
        return new Pose(new CinematicMath.Point(springs[lane][0], 3.18 + 6.57 * lift - recoil, springs[lane][1]),
                0.0, 0.0, 0.0);
    }

    public static double lane(double frame, double[][] keys) {
        // Keys must ascend by frame. The first key's control points are never read, and a repeated
        // frame never reaches the division because an earlier key has already matched.
        if (frame <= keys[0][0]) return keys[0][1];
        for (int i = 1; i < keys.length; i++) if (frame <= keys[i][0]) {
            double[] a = keys[i - 1], b = keys[i];
            double u = (frame - a[0]) / (b[0] - a[0]);
            return a[1] + (b[1] - a[1]) * curve(u, b[2], b[3], b[4], b[5]);
        }
        return keys[keys.length - 1][1];
    }

    public static double basin(int member, double tick) {
        double[] start = {157, 223, 281, 99};
        // member must be 0..3. Tick 60 for member 0 gives frame 23, which falls in the 20..31
        // segment with u = 3/11.
        double f = tick * 3.0 - start[member];
        return lane(f, new double[][]{
                {0, 0, 0, 0, 1, 1}, {17, 0.08, 0.82, 0.00, 0.96, 0.08},
                {20, 1, 0, 0, 1, 1}, {31, 0.84, 0.12, 0.83, 0.31, 1},
                {67, 0.97, 0.31, 0.05, 0.69, 0.92}});
    }

    public static double updraft(double tick) {
        // The value is zero until frame 320 and again from frame 1041 on.
        double f = tick * 3.0;
        return lane(f, new double[][]{
                {320, 0, 0, 0, 1, 1}, {407, 0.14, 0.82, 0, 0.96, 0.08},
                {410, 0.44, 0, 0, 1, 1}, {426, 0.36, 0.12, 0.83, 0.31, 1},
                {432, 0.52, 0.07, 0.84, 0.14, 1}, {455, 0.40, 0.31, 0.05, 0.69, 0.92},
                {470, 0.63, 0.07, 0.84, 0.14, 1}, {516, 0.56, 0.31, 0.05, 0.69, 0.92},
                {560, 0.91, 0.07, 0.84, 0.14, 1}, {612, 0.82, 0.12, 0.83, 0.31, 1},
                {731, 1.00, 0.82, 0, 0.96, 0.08}, {985, 0.93, 0.31, 0.05, 0.69, 0.92},
                {1041, 0, 0.12, 0.83, 0.31, 1}});
    }

    /** Each level enters after the previous one has lifted. */
    public static double plate(int level, double tick) {
        // level must be 0..7; every start plus 49 stays below 981, which keeps the keys ascending.
        double[] start = {312, 349, 391, 438, 472, 513, 557, 603};
        double[] settled = {1.43, 2.07, 1.61, 2.39, 1.89, 2.21, 1.54, 2.48};
        double f = tick * 3.0;
        return lane(f, new double[][]{
                {start[level], 0, 0, 0, 1, 1}, {start[level] + 17, settled[level] * 0.08, 0.82, 0, 0.96, 0.08},
                {start[level] + 20, settled[level], 0, 0, 1, 1},
                {start[level] + 27, settled[level] + 0.18, 0.12, 0.83, 0.31, 1},
                {start[level] + 49, settled[level] - 0.09, 0.12, 0.83, 0.31, 1},
                {981 + level * 3, settled[level] - 0.06, 0.31, 0.05, 0.69, 0.92},
                {984 + level * 3, 0, 0, 0, 1, 1},
                {987 + level * 3, 0.07, 0.07, 0.84, 0.14, 1},
                {995 + level * 3, 0, 0.12, 0.83, 0.31, 1}});
    }
}
