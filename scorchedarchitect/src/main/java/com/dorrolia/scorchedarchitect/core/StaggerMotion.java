/*
 * Builds the collapse posture: hand offsets and the body pose both scale by
 * PostureMath.collapse(age), so nothing moves while it is zero or below, while clock drives tremor
 * and sine sway independently of age.
 */
package com.dorrolia.scorchedarchitect.core;

/** Collapse posture: hands braced low and a shuddering, heaving body. */
public final class StaggerMotion {
    private StaggerMotion() {
    }

    /**
     * Moves each hand toward a low target, limbs 0 and 1 wider (11.5) and nearer (z 1.5), others
     * at 9.5 and z 10.5; the tremor's absolute value only ever lifts the hand.
     */
    public static PartPose.Offset hand(int limb, double age, double clock) {
        double c = PostureMath.collapse(age);
        if (c <= 0) return new PartPose.Offset(0, 0, 0);
        Part p = Part.values()[limb < 2 ? limb + 1 : limb + 1];
        PartPose.Offset b = PartPose.base(p);
        double side = b.x() > 0 ? 1 : -1;
        double targetX = side * (limb < 2 ? 11.5 : 9.5);
        double targetZ = limb < 2 ? 1.5 : 10.5;
        double targetY = -PartShape.bottomPadding(p) / 1.65 - 1;
        double shake = MotionCurves.tremor(clock + limb * 3.1, 1.4, 0.16) * c;
        return new PartPose.Offset((targetX - b.x()) * c + shake,
            (targetY - b.y()) * c + Math.abs(shake) * 0.5, (targetZ - b.z()) * c);
    }

    public static BodyMotion.Pose body(double age, double clock) {
        double c = PostureMath.collapse(age);
        if (c <= 0) return new BodyMotion.Pose(0, 0, 0, 0);
        double shudder = MotionCurves.tremor(clock, 1.6, 0.07) * c;
        double heave = 0.12 * Math.sin(clock * 0.33) * c;
        return new BodyMotion.Pose(-1.7 * c + heave + shudder, 0.16 * c,
            0.03 * Math.sin(clock * 0.21) * c, 0.05 * Math.sin(clock * 0.17) * c);
    }

    /**
     * Clench is 0.12 at collapse 0 and 0.04 at collapse 1.
     */
    public static double clench(double age) {
        return 0.04 + 0.08 * (1 - PostureMath.collapse(age));
    }
}
