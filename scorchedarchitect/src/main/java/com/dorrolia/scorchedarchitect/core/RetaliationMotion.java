/*
 * Computes where each limb slot's hand should be at a given cinematic age. The hand blends from
 * its rest pose to a hold beside the target and spreads outward as the grip peels. After age 288
 * it blends toward a closing pose. offset turns that path into a displacement from the part's base
 * pose, and clench gives a grip amount over the same ages.
 */
package com.dorrolia.scorchedarchitect.core;

/** Hand choreography for the retaliation. */
public final class RetaliationMotion {
    private RetaliationMotion() {}

    /** The grip opens between ages 144 and 174. */
    public static double peel(double age) {
        return MotionCurves.ease((age - 144.0) / 30.0);
    }

    /**
     * Hand path: from rest it moves to hold the target, spreads open as the grip
     * peels, and returns toward a closing pose after age 288.
     */
    public static CinematicMath.Point hand(int slot, CinematicMath.Point targetTop, double age) {
        // Slot n uses the Part constant that follows it in declaration order. Slots 0 and 1 sit at
        // height 15.375 and the rest at 8.25. Even slots go to the positive side and odd slots to
        // the negative side.
        PartPose.Offset rest = PartPose.base(Part.values()[slot + 1]);
        double base = slot < 2 ? 15.375 : 8.25;
        double side = slot % 2 == 0 ? 1.0 : -1.0;
        CinematicMath.Point rig = new CinematicMath.Point(rest.x(), base, rest.z());
        CinematicMath.Point held = targetTop.add(
                side * 2.1,
                CinematicMath.lift(age) / 1.65 + (slot < 2 ? 1.0 : -0.15),
                0.6);

        // The blend fraction is 0 at age 72 and reaches 1 at age 136.
        CinematicMath.Point path = MotionCurves.mix(rig, held, (age - 72.0) / 64.0);

        double spread = peel(age);
        path = path.add(
                side * 5.0 * spread,
                (slot < 2 ? 1.8 : 0.8) * spread,
                -2.0 * spread);
        if (age > 288.0) {
            path = MotionCurves.mix(path,
                    new CinematicMath.Point(side * 2.0, slot < 2 ? 16.0 : 10.0, 7.0),
                    (age - 288.0) / 42.0);
        }
        return path;
    }

    public static PartPose.Offset offset(Part part, CinematicMath.Point targetTop, double age) {
        if (!part.isLimb()) {
            return new PartPose.Offset(0.0, 0.0, 0.0);
        }
        CinematicMath.Point path = hand(part.limbIndex, targetTop, age);
        PartPose.Offset base = PartPose.base(part);
        // This base height must match the one used in hand, or the offset would carry a constant
        // vertical error.
        double baseY = part.limbIndex < 2 ? 15.375 : 8.25;
        return new PartPose.Offset(path.x() - base.x(), path.y() - baseY, path.z() - base.z());
    }

    public static double clench(double age) {
        return 0.25
                + 0.65 * MotionCurves.ease((age - 125.0) / 22.0)
                + 0.10 * MotionCurves.ease((age - 305.0) / 25.0);
    }
}
