/*
 * Builds the captive's six-part body pose (body, head, both arms, both legs) from the cinematic
 * kind and its age, without keeping any state. A sine sway and a phase-lagged copy of it are
 * shared by every branch, so the two arms and legs alternate rather than move in step. The kind
 * chooses one of three dedicated formulas. Any other kind, including null since only ==
 * comparisons are made, falls through to a default grab pose that jolts around age 54.
 */
package com.dorrolia.scorchedarchitect.core;

/** Body pose of a captive during cinematics. */
public final class CaptiveMotion {
    private CaptiveMotion() {}

    public record Pose(HandArticulation.Rotation body, HandArticulation.Rotation head,
                       HandArticulation.Rotation leftArm, HandArticulation.Rotation rightArm,
                       HandArticulation.Rotation leftLeg, HandArticulation.Rotation rightLeg) {}

    /**
     * Each branch adds eased or recoil-shaped terms onto fixed base angles. Left limbs get
     * mirrored third components of the right ones: -0.3 against 0.3 for the arms and -0.1 against
     * 0.1 for the legs.
     */
    public static Pose sample(CinematicKind kind, double age) {
        // Amplitude 0.055 with angular rate 0.105, so one sway cycle lasts 2π/0.105 ≈ 59.8 age
        // units.
        final double sway = Math.sin(age * 0.105) * 0.055;
        // Same wave lagged by 0.55 radians, applied to the right-hand limbs so they trail the left
        // ones.
        final double late = Math.sin(age * 0.105 - 0.55) * 0.055;
        // The argument reaches 1 at age 24, so lift ramps over the first 24 units.
        final double lift = MotionCurves.ease(age / 24.0);
        // Centred on age 54, the same value as CinematicMath.GRAB_IMPACT, so the default pose
        // flinches when the grab lands.
        final double impact = MotionCurves.recoil(age - 54.0, 3.0, 12.0);
        // The windows here line up with CinematicMath: rise spans ages 60 to 114 like lift(), and
        // crush is centred on age 332 like EXECUTION_TICK. Resist grows from 114 to 134 and gates
        // the arm sway, so the arms only struggle once raised.
        if (kind == CinematicKind.RETALIATION) {
            final double rise = MotionCurves.ease((age - 60.0) / 54.0);
            final double peel = MotionCurves.recoil(age - 144.0, 10.0, 22.0);
            final double resist = MotionCurves.ease((age - 114.0) / 20.0);
            final double crush = MotionCurves.recoil(age - 332.0, 2.0, 16.0);
            return new Pose(
                    new HandArticulation.Rotation(-0.09 * rise - 0.14 * peel + 0.25 * crush, sway * 0.3 * rise, 0.0),
                    new HandArticulation.Rotation(0.12 + 0.15 * rise + 0.14 * peel, late * 0.7, 0.0),
                    new HandArticulation.Rotation(-0.45 - 1.1 * rise + sway * resist + 0.3 * peel, 0.0,
                            -0.3 - 0.5 * rise - 0.24 * peel),
                    new HandArticulation.Rotation(-0.45 - 0.95 * rise - late * resist + 0.3 * peel, 0.0,
                            0.3 + 0.44 * rise + 0.24 * peel),
                    new HandArticulation.Rotation(0.18 + 0.14 * rise - sway, 0.0, -0.1 - 0.08 * peel),
                    new HandArticulation.Rotation(-0.15 - 0.2 * rise + late, 0.0, 0.1 + 0.08 * peel));
        }
        // Recoil is centred two units in, so the body and head jerk almost at once, while the arms
        // spread further as lift grows.
        if (kind == CinematicKind.SWORD_IMPALE) {
            final double recoil = MotionCurves.recoil(age - 2.0, 5.0, 18.0);
            return new Pose(
                    new HandArticulation.Rotation(-0.2 - 0.15 * recoil, 0.0, 0.0),
                    new HandArticulation.Rotation(0.15 + 0.12 * recoil, 0.0, 0.0),
                    new HandArticulation.Rotation(-0.25 + sway, 0.0, -0.65 - 0.45 * lift),
                    new HandArticulation.Rotation(-0.2 - late, 0.0, 0.65 + 0.45 * lift),
                    new HandArticulation.Rotation(0.3 + sway, 0.0, -0.1),
                    new HandArticulation.Rotation(0.1 - late, 0.0, 0.1));
        }
        // Both arms swing forward in proportion to lift while the legs keep the idle sway.
        if (kind == CinematicKind.PORTAL_RETURN) {
            return new Pose(
                    new HandArticulation.Rotation(0.18 * lift, 0.0, 0.0),
                    new HandArticulation.Rotation(-0.08 * lift, 0.0, 0.0),
                    new HandArticulation.Rotation(-1.15 * lift, 0.0, -0.18),
                    new HandArticulation.Rotation(-1.1 * lift, 0.0, 0.18),
                    new HandArticulation.Rotation(0.2 + sway, 0.0, -0.08),
                    new HandArticulation.Rotation(-0.15 - late, 0.0, 0.08));
        }
        // Default pose for every other kind.
        return new Pose(
                new HandArticulation.Rotation(0.06 + 0.06 * lift + 0.18 * impact, 0.0, sway * 0.3),
                new HandArticulation.Rotation(0.08 + 0.16 * impact, 0.0, 0.0),
                new HandArticulation.Rotation(-0.6 - 0.25 * impact + sway, 0.0, -0.48 - 0.18 * impact),
                new HandArticulation.Rotation(-0.6 - 0.25 * impact - late, 0.0, 0.48 + 0.18 * impact),
                new HandArticulation.Rotation(0.15 + sway + 0.2 * impact, 0.0, -0.1),
                new HandArticulation.Rotation(-0.12 - late - 0.15 * impact, 0.0, 0.1));
    }
}
