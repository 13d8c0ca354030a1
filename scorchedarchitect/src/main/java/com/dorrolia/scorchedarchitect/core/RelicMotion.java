/*
 * Computes poses for held relic models and a posed actor from time and use ticks, with no stored
 * state. A draw fraction from draw(ticks) drives the bow hand, bow limb tips, crossbow tips and
 * arrow slide. String poses are built from those tip positions and a nock point, so each string
 * segment stretches between them. weapon routes a named model group by variant: 0 to eater, 1 to
 * bow, 3 to crossBow, anything else to a rest pose. Idle sway applies only to the root group while
 * nothing is in use. actor blends timed phases into body angles.
 */
package com.dorrolia.scorchedarchitect.core;

public final class RelicMotion {
    public record Pose(double x, double y, double z, double pitch, double yaw, double roll, double scale) {}

    public record Actor(double body, double twist, double bearer, double support,
            double spread, double stance, double crouch, double head) {}

    private RelicMotion() { }

    public static double draw(double ticks) { return MotionCurves.ease(ticks / 40.0); }

    public static Pose bowHand(double ticks, double time, boolean using, int side) {
        // When the bow is not being used, d is 0 and every draw-dependent term below stays at its
        // rest value.
        double d = using ? draw(ticks) : 0;
        double settle = MotionCurves.ease(ticks / 12.0);
        // At d = 0 the hand sits at x = side * 0.48, y = -0.4, z = -0.88, and each angle is
        // multiplied by (1 - d) so it eases out as the draw grows. The scale follows its own
        // 12-tick settle curve, whether or not the bow is in use.
        return new Pose(side * (0.48 - 0.42374999999999996 * d), -0.4 + 0.4 * d, -0.88 - 0.36 * d,
                Math.toRadians(12 * (1 - d)), Math.toRadians(-side * 18 * (1 - d)),
                Math.toRadians(side * 14 * (1 - d)), 0.66 - 0.06 * settle);
    }

    /**
     * Rotates the rest tip (y = side * 9, z = 2.5) about the x axis by side * 0.17 * draw, so
     * upper and lower tips bend in opposite senses. With draw 0 and side 1 the tip is (-1.5, 11,
     * 2.5).
     */
    public static CinematicMath.Point bowTip(int side, double ticks) {
        double a = side * 0.17 * draw(ticks), y = side * 9, z = 2.5;
        return new CinematicMath.Point(-1.5, side * 2 + y * Math.cos(a) - z * Math.sin(a),
                y * Math.sin(a) + z * Math.cos(a));
    }

    /** Root-local limb, string and arrow poses for the bow. */
    public static Pose bow(String group, double time, double ticks) {
        // The draw clamps negative ticks to 0, while the arrow check below still reads the raw
        // sign.
        double d = draw(Math.max(0, ticks));
        if (group.equals("upper") || group.equals("lower")) {
            // Limbs pitch by the same ±0.17 * d angle that bowTip uses, so the string ends stay on
            // the limb tips.
            return new Pose(0, 0, 0, (group.equals("upper") ? 1 : -1) * 0.17 * d, 0, 0, 1);
        }
        if (group.equals("arrow")) {
            // The arrow slides 8 * d back, matching the nock offset 3 + 8 * d below, and a scale
            // of 0 hides it while ticks is negative.
            return new Pose(0, 0, 8.0 * d, 0, 0, 0, ticks < 0 ? 0 : 1);
        }
        if (group.startsWith("string_")) {
            // Only names ending in "upper" take side 1; every other string name is treated as the
            // lower side.
            int side = group.endsWith("upper") ? 1 : -1;
            CinematicMath.Point tip = bowTip(side, ticks);
            // Each string segment is placed at the midpoint between nock (y 0, z = nock) and tip,
            // pitched by atan2(dz, dy), and scaled by its length. At d = 0, side 1: dy = 11, dz =
            // -0.5, midpoint z = 2.75, length about 11.01.
            double nock = 3.0 + 8.0 * d, dy = tip.y(), dz = tip.z() - nock;
            return new Pose(-1.5, dy / 2, (tip.z() + nock) / 2, Math.atan2(dz, dy), 0, 0, Math.hypot(dy, dz));
        }
        return new Pose(0, 0, 0, 0, 0, 0, 1);
    }

    public static CinematicMath.Point crossBowTip(int sx, int sy, double ticks) {
        // Four tips: sx picks x = ±4.525 and sy picks upper or lower, which bend by ±0.12 * draw,
        // the same angle the limbs use.
        double a = sy * 0.12 * draw(Math.max(0, ticks)), y = sy * 11.6, z = 2.8;
        return new CinematicMath.Point(sx * 4.525, y * Math.cos(a) - z * Math.sin(a), y * Math.sin(a) + z * Math.cos(a));
    }

    private static Pose crossBow(String group, double ticks) {
        double d = draw(Math.max(0, ticks));
        if (group.startsWith("x_limb_")) {
            // Limbs ending in nw or ne are the upper pair.
            boolean upper = group.endsWith("nw") || group.endsWith("ne");
            return new Pose(0, 0, 0, (upper ? 1 : -1) * 0.12 * d, 0, 0, 1);
        }
        if (group.startsWith("x_string_")) {
            // A name ending in nw or sw lies at negative x; nw or ne lies at positive y.
            int sx = group.endsWith("nw") || group.endsWith("sw") ? -1 : 1;
            int sy = group.endsWith("nw") || group.endsWith("ne") ? 1 : -1;
            CinematicMath.Point tip = crossBowTip(sx, sy, ticks);
            double nock = 3.0 + 8.0 * d, dx = tip.x(), dy = tip.y(), dz = tip.z() - nock;
            // Gives the 3D version of the bow string: the midpoint, a pitch from dz against the
            // in-plane length, a roll of -atan2(dx, dy) toward the tip's x, and a scale of the
            // full 3D length.
            return new Pose(dx / 2.0, dy / 2.0, (tip.z() + nock) / 2.0,
                    Math.atan2(dz, Math.hypot(dx, dy)), 0, -Math.atan2(dx, dy), Math.sqrt(dx * dx + dy * dy + dz * dz));
        }
        // Other crossbow groups, such as the arrow, reuse the bow poses with the same ticks.
        return bow(group, 0, ticks);
    }

    private static double idleCurve(double time) {
        // Wraps time into [0, 156) even when it is negative; -10 becomes 146.
        double t = ((time % 156) + 156) % 156;
        double[] frame = {0, 22, 53, 71, 96, 119, 139, 156};
        double[] value = {0, 0.32, 1.0, 0.83, 0.07, -0.22, -0.08, 0};
        // Finds the keyframe segment holding t and smoothsteps between its values. For t = 37.5
        // the segment is 22–53, u = 0.5 stays 0.5, and the value is 0.32 + 0.68 * 0.5 = 0.66.
        for (int i = 1; i < frame.length; i++) {
            if (t <= frame[i]) {
                double u = (t - frame[i - 1]) / (frame[i] - frame[i - 1]);
                u = u * u * (3 - 2 * u);
                return value[i - 1] + (value[i] - value[i - 1]) * u;
            }
        }
        // Reached only when no comparison succeeds, for example with a NaN time.
        return 0;
    }

    public static Pose weapon(String group, double time, double use, int variant) {
        // Idle sway is limited to the root group of a non-zero variant whose use is negative. The
        // wrist curve lags the breath curve by 11 ticks.
        if (group.equals("root") && variant > 0 && use < 0) {
            double breath = idleCurve(time), wrist = idleCurve(time - 11);
            // Variants 2 and 4 roll with the full breath amplitude, and the others with 0.4 of it.
            return new Pose(0, 0, 0, Math.toRadians(0.7 * breath), Math.toRadians(0.45 * wrist),
                    Math.toRadians((variant == 2 || variant == 4 ? 1.0 : 0.4) * breath), 1);
        }
        if (group.equals("awakened_orbit")) return new Pose(0, 0, 0, 0, 0, time * 0.0075, 1);
        if (group.startsWith("awakened_shard_")) {
            // Left shards take side -1. Adding side to each phase keeps the two shards out of
            // step.
            int side = group.endsWith("left") ? -1 : 1;
            return new Pose(side * 0.10 * Math.sin(time * 0.045 + side), 0.12 * Math.sin(time * 0.032 + side),
                    0.08 * Math.cos(time * 0.041 + side), 0, 0, side * 0.012 * Math.sin(time * 0.035), 1);
        }
        return variant == 0 ? eater(group, time, use)
                : variant == 3 ? crossBow(group, use) : variant == 1 ? bow(group, time, use)
                : new Pose(0, 0, 0, 0, 0, 0, 1);
    }

    public static Pose eater(String group, double time, double use) {
        // Negative use means idle, so lift and collapse stay 0. Lift ramps over the first 70 ticks
        // of use, and collapse starts at tick 290 and runs over 90.
        double lift = use < 0 ? 0 : MotionCurves.ease(use / 70.0);
        double collapse = use < 0 ? 0 : MotionCurves.ease((use - 290) / 90.0);
        double acceleration = MotionCurves.integralEase(Math.max(0, use), 70);
        // Both orbits keep turning with time. The accumulated acceleration adds extra turn, and
        // collapse shrinks the scale by up to 0.18 or 0.15.
        if (group.equals("orbit_x")) return new Pose(0, 0, 0, time * 0.012 + 0.18 * 0.4 * acceleration,
                0.18 * Math.sin(time * 0.009), 0, 1 - 0.18 * collapse);
        if (group.equals("orbit_z")) return new Pose(0, 0, 0, 0.12 * Math.sin(time * 0.013),
                0, -time * 0.0084 - 0.04 * acceleration, 1 - 0.15 * collapse);
        // Lift raises the core's bob amplitude; at lift 1 the bob reaches 0.36. It also adds yaw
        // and a scale pulse that is absent when lift is 0.
        if (group.equals("core")) return new Pose(0, 0.18 * Math.sin(time * 0.04) * (1 + lift),
                0, 0, time * 0.02 + lift * 0.3, 0, 1 + 0.06 * Math.sin(time * 0.07) * lift);
        return new Pose(0, 0, 0, 0, 0, 0, 1);
    }

    public static Actor actor(double t) {
        // Phases start at t = 0 (gather, 65 ticks), 80 (reach, 85), 210 (brace, 70) and 325
        // (lower, 55). hold = 1 - lower fades every blended term, while lower alone adds the fixed
        // -0.38 and -0.25 offsets.
        double gather = MotionCurves.ease(t / 65.0), reach = MotionCurves.ease((t - 80) / 85.0);
        double brace = MotionCurves.ease((t - 210) / 70.0);
        double lower = MotionCurves.ease((t - 325) / 55.0), hold = 1 - lower;
        // The tremor enters bearer and support with opposite signs and exists only while bracing
        // and still holding.
        double tremor = Math.sin(t * 0.1) * 0.025 * brace * hold;
        double twist = 0.13 * Math.sin(t * 0.015) * gather * hold;
        return new Actor((0.22 * gather - 0.37 * reach + 0.22 * brace) * hold, twist,
                (-1.1 * gather - 1.45 * reach + 0.48 * brace + tremor) * hold - 0.38 * lower,
                (-0.85 * gather - 1.18 * reach + 0.4 * brace - tremor) * hold - 0.25 * lower,
                (0.2 + 0.2 * reach) * gather * hold, 0.18 * gather * hold,
                (0.12 * gather + 0.05 * brace) * hold, -0.25 * reach * hold);
    }
}
