/*
 * Body offsets for the transitions between chapters, built from two recoil pulses centred at ages
 * 12 and 44 and mixed with weights per phase. Intro, finale phases and phases without duration
 * stay still.
 */
package com.dorrolia.scorchedarchitect.core;

/** Body motion during transitions between chapters. */
public final class ChapterMotion {
    private ChapterMotion() {}

    /**
     * The guard runs first, so a finale phase returns zero even if it appears in the switch. Each
     * case sets the four Pose arguments from inhale and exhale.
     */
    public static BodyMotion.Pose body(Phase phase, double age) {
        if (phase.duration <= 0 || phase == Phase.INTRO || phase.finale()) {
            return new BodyMotion.Pose(0, 0, 0, 0);
        }
        final double inhale = MotionCurves.recoil(age - 12.0, 20.0, 35.0);
        final double exhale = MotionCurves.recoil(age - 44.0, 15.0, 38.0);
        return switch (phase) {
            case FRACTURE_TRANSITION -> new BodyMotion.Pose(
                    -0.6 * inhale + 0.3 * exhale, 0.08 * inhale - 0.045 * exhale,
                    -0.12 * inhale, 0.05 * exhale);
            case THERMAL_INVERSION -> new BodyMotion.Pose(
                    0.35 * inhale - 0.4 * exhale, -0.05 * inhale + 0.08 * exhale, 0, 0);
            case UNRAVELING_TRANSITION -> new BodyMotion.Pose(
                    0.5 * exhale, -0.07 * exhale, 0.14 * inhale, 0);
            case DESPERATION_TRANSITION -> new BodyMotion.Pose(
                    -0.9 * inhale + 1.2 * exhale, 0.13 * inhale - 0.12 * exhale,
                    0, 0.04 * inhale);
            // Any phase not listed, including ones added later to Phase, rests at zero.
            default -> new BodyMotion.Pose(0, 0, 0, 0);
        };
    }
}
