/*
 * Reshapes terrain height and river noise near landmark ruins and leaves everything within 470
 * blocks of the origin natural. For each landmark, influence gives a weight. A per-chapter
 * shoulder profile is flattened toward nearby footprint floors and then adjusted for the
 * observatory deck or the chapter-3 riverbank. The weighted offsets are averaged back onto the
 * natural height.
 */
package com.dorrolia.scorchedarchitect.core;

/** Pure terrain-blending law for the monuments' plateaus, broad natural slopes and riverbanks. */
public final class CivilizationLandscape {
    /** {center-u, center-v, half-u, half-v, target floor offset}. */
    private static final double[][][] FOOTPRINTS = {
            {{0, -38, 18, 114, 0}, {-118, 71, 18, 24, 0}, {118, 71, 18, 24, 0},
                    {-60, 61, 15, 17, 0}, {60, 61, 15, 17, 0}},
            {{-40, -22, 70, 114, 0}, {72, -60, 43, 55, 0}, {72, 15, 33, 12, 0}, {-38, 110, 32, 35, 4}},
            {{0, 109, 69, 34, 16}, {-91, 13, 18, 27, 0}, {0, -82, 65, 78, -5}},
            {{211, 5, 10, 16, -1}},
            {{0, -140, 20, 48, -12}, {0, -57, 20, 20, 10}, {0, 86, 75, 75, 0},
                    {-112, 106, 34, 29, 0}, {125, 75, 40, 40, 0}}
    };

    private CivilizationLandscape() {}


    /** Blend weight around a landmark's elliptical plan, fading out over 240 blocks beyond its edge. */
    public static double influence(int chapter, double u, double v) {
        // Ellipse radii per chapter: 215 by 280 for chapter 1, 250 by 235 for chapter 2, and 235
        // by 235 otherwise.
        double rx = chapter == 2 ? 250 : chapter == 1 ? 215 : 235;
        double rz = chapter == 1 ? 280 : 235;
        // Approximates blocks beyond the ellipse edge; it is negative inside. For example, chapter
        // 0 at u=235, v=0 gives exactly zero.
        double distance = (Math.hypot(u / rx, v / rz) - 1) * Math.min(rx, rz);
        return 1 - MotionCurves.ease(distance / 240);
    }

    public static int height(int x, int z, int natural) {
        if (Math.hypot(x, z) < 470) return natural;
        double sum = 0, weight = 0;
        for (VoyageLayout.Ruin r : VoyageLayout.landmarks(x, z)) {
            int i = r.chapter();
            double u = x - r.x(), v = z - r.z();
            double w = influence(i, u, v);
            if (w <= 0) continue;
            // Low-frequency undulation of at most ±7 blocks that keeps slopes from looking planar.
            double wind = 4 * Math.sin((u + v * 0.31) / 64) + 3 * Math.sin((v - u * 0.18) / 91);
            double shoulder = switch (i) {
                case 0 -> -7 + wind + 9 * MotionCurves.ease((Math.abs(u) - 150) / 100);
                case 1 -> -6 + wind + 9 * MotionCurves.ease((v - 45) / 145);
                case 2 -> -7 + 22 * MotionCurves.ease((v - 110) / 100) + wind;
                // Once the ease factor reaches 1, the floor cancels out of the final delta,
                // leaving natural height plus ten plus the ridge and wind offsets.
                case 3 -> colossusShoulder(u, v) + wind + (natural - r.floor() + 10)
                        * MotionCurves.ease((Math.hypot(u / 1.2, v) - 100) / 210);
                default -> observatoryMountain(u, v, wind);
            };
            double nearest = Double.MAX_VALUE, targetSum = 0, footWeight = 0;
            for (double[] p : FOOTPRINTS[i]) {
                // Distance from the point to the footprint rectangle (centre ± half sizes), zero
                // inside it.
                double d = Math.hypot(Math.max(0, Math.abs(u - p[0]) - p[2]),
                        Math.max(0, Math.abs(v - p[1]) - p[3]));
                nearest = Math.min(nearest, d);
                // Inverse fourth-power weighting lets the closest footprint dominate; the +2 keeps
                // the weight finite inside a footprint.
                double q = 1 / Math.pow(d + 2, 4);
                targetSum += (p[4] - 2 + 0.45 * Math.sin(u * 0.08 + v * 0.04)) * q;
                footWeight += q;
            }
            // Within 60 blocks of any footprint, the shoulder is eased toward the weighted floor
            // target.
            if (nearest < 60) {
                double target = targetSum / footWeight;
                shoulder = target + (shoulder - target) * MotionCurves.ease(nearest / 60);
            }
            // Runs after footprint blending so the court and deck caps take precedence.
            if (i == 4) shoulder = observatoryApproach(u, v, shoulder);
            if (i == 3) {
                // Riverbank band: rises from u=190 over 14 blocks, fades past u=225 and past
                // |v|=38, and pulls ground toward about -2.
                double bank = MotionCurves.ease((u - 190) / 14) * (1 - MotionCurves.ease((u - 225) / 65))
                        * (1 - MotionCurves.ease((Math.abs(v) - 38) / 65));
                shoulder = shoulder * (1 - bank) + (-2 + 0.35 * Math.sin(v * 0.07)) * bank;
            }
            sum += (r.floor() + shoulder - natural) * w;
            weight += w;
        }
        // Dividing by at least 1 means weak total influence scales the offset down instead of
        // normalising it: one landmark at weight 0.5 with a +10 delta gives +5.
        return (int) Math.round(natural + sum / Math.max(1.0, weight));
    }

    /** Ridge terrain offset around the chapter-3 landmark. */
    public static double colossusShoulder(double u, double v) {
        // Rotated frame anchored at (-85,-135); along runs the ridge length, and across is wobbled
        // by two sines.
        double along = (u + 85) * 0.93 + (v + 135) * 0.37;
        double across = -(u + 85) * 0.37 + (v + 135) * 0.93
                - 18 * Math.sin(along / 96) - 8 * Math.sin(along / 41);
        // Asymmetric ridge: broad on the negative across side, steeper on the positive.
        double width = across < 0 ? 140 : 78;
        // Peak of 59 blocks; the quartic term along the ridge keeps its crest flatter than a
        // Gaussian.
        double ridge = 59 * Math.exp(-Math.pow(across / width, 2) - Math.pow(along / 205, 4));
        double shoulder = 13 * Math.exp(-Math.pow((along + 108) / 128, 2) - Math.pow((across + 94) / 95, 2));
        double ripples = (3.2 * Math.sin(along / 29 + across / 76) + 1.5 * Math.sin(along / 13 - across / 41))
                * Math.exp(-Math.pow(across / 150, 2));
        double front = MotionCurves.ease((-v - 16 - 9 * Math.sin(u / 54)) / 92);
        return -10 + (ridge + shoulder + ripples) * front;
    }

    private static double observatoryMountain(double u, double v, double wind) {
        double radius = Math.hypot(u / 210, (v - 28) / 235);
        double summit = 1 - MotionCurves.ease((radius - 0.24) / 0.84);
        // Height runs from -42 on the flanks to -1 at full summit, with wind fading in as summit
        // weight drops.
        return -42 + 41 * summit + wind * (1 - summit) * 0.55;
    }

    /** Caps the ground below the observatory's court and approach deck. */
    public static double observatoryApproach(double u, double v, double ground) {
        // Distance to the court rectangle |u|≤23, -76≤v≤-32.
        double distance = Math.hypot(Math.max(0, Math.abs(u) - 23), Math.max(0, Math.abs(v + 54) - 22));
        double court = 1 - MotionCurves.ease(distance / 25);
        ground += (Math.min(ground, 20.5) - ground) * court;
        if (!(v >= -190 && v <= 18)) return ground;
        // Deck profile: 17 below v=-80, ramps to 22 at v=-68 (17+12·5/12), holds 22 to v=-39, then
        // climbs 0.5 per block capped at 42.
        double deck = v < -80 ? 17
                : v < -68 ? 17 + (v + 80) * 5 / 12
                : v < -39 ? 22
                : Math.min(42, 22 + (v + 39) * 0.5);
        double blend = 1 - MotionCurves.ease((Math.abs(u) - 16) / 18);
        return ground + (Math.min(ground, deck - 1.5) - ground) * blend;
    }

    /** Blends the river signal toward a local channel near landmarks. */
    public static double riverSignal(int x, int z, double original) {
        double result = 0, weight = 0;
        for (VoyageLayout.Ruin r : VoyageLayout.landmarks(x, z)) {
            int i = r.chapter();
            // Chapter 3 is skipped; its riverbank is shaped inside height instead.
            if (i == 3) continue;
            double u = x - r.x(), v = z - r.z();
            double w = influence(i, u, v);
            if (w <= 0) continue;
            // Channel centre sits at u=215, or -205 for chapter 4, and meanders ±28 with v.
            double center = (i == 4 ? -205 : 215) + Math.sin(v / 139 + i) * 28;
            double width = i == 2 ? 21 : 12;
            // Negative inside the channel half-width (21 for chapter 2, 12 otherwise); grows by
            // 0.01 per block beyond it.
            double local = (Math.abs(u - center) - width) / 100;
            result += (local - original) * w;
            weight += w;
        }
        return original + result / Math.max(1.0, weight);
    }
}
