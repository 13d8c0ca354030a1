/*
 * Poses limbs 2 and 3 for a two-pass sweep attack on a circle of RADIUS 13: limbFor picks which
 * hand performs each pass given the broken limbs, and hand places that hand on its arc angle,
 * scaled from the base pose by windup taper and settle.
 */
package com.dorrolia.scorchedarchitect.core;

public final class SweepMotion {

    public static final double RADIUS = 13;

    private SweepMotion() {
    }

    /**
     * Pass 0 prefers limb 3 and pass 1 prefers limb 2, each falling back to the other; e.g. mask
     * 0b1000 gives 2 for both passes, and -1 when both are broken.
     */
    public static int limbFor(int k, int brokenMask) {
        int preferred = k == 0 ? 3 : 2;
        int other = k == 0 ? 2 : 3;
        if ((brokenMask & (1 << preferred)) == 0) return preferred;
        if ((brokenMask & (1 << other)) == 0) return other;
        return -1;
    }

    public static PartPose.Offset hand(int limb, double age, Attack.Timing t) {
        return hand(limb, age, t, 0);
    }

    public static PartPose.Offset hand(int limb, double age, Attack.Timing t, int brokenMask) {
        if (limb < 2 || limb > 3
                || age < 0 || t.total() <= 0 || age >= t.total()) {
            return new PartPose.Offset(0, 0, 0);
        }

        boolean onA = limbFor(0, brokenMask) == limb;
        boolean onB = limbFor(1, brokenMask) == limb;
        if (!onA && !onB) return new PartPose.Offset(0, 0, 0);

        Part part = Part.values()[limb + 1];
        PartPose.Offset b = PartPose.base(part);
        double side = b.x() > 0 ? 1 : -1;

        double sweep = age - t.windup();
        double taper = MotionCurves.ease(age / Math.max(1, t.windup()));
        double c = ColossusMath.sweepProgress(0, sweep);
        double d = ColossusMath.sweepProgress(1, sweep);

        double angle;
        // One hand doing both passes follows the first arc until sweep tick 28, then traces the
        // second arc reversed through 1 - d.
        if (onA && onB) {
            angle = sweep < 28 ? ColossusMath.armAngle(side, c)
                    : ColossusMath.armAngle(side, 1 - d);
        } else if (onA) {
            angle = ColossusMath.armAngle(side, c);
        } else {
            angle = ColossusMath.armAngle(side, d);
        }

        double skim = MotionCurves.tremor(age * 0.7, 1.3, 0.08);
        double tx = RADIUS * Math.sin(angle);
        double tz = RADIUS * Math.cos(angle);
        double ty = -PartShape.bottomPadding(part) / 1.65 + 0.35 + skim;

        // The second-sweep hand stays raised until the first sweep has passed.
        boolean waiting = !onA && onB && sweep < 28;
        if (waiting) ty += 1.2;
        // Scales the whole offset, so at settle 0 the hand sits at its base pose.
        double settle = taper * AttackPerformance.settle(age, t);

        return new PartPose.Offset((tx - b.x()) * settle, (ty - b.y()) * settle, (tz - b.z()) * settle);
    }

    public static double clench(double age, Attack.Timing t) {
        if (age < 0 || age >= t.total()) return 0.12;

        return 0.18;
    }
}
