/*
 * Drives a timed throne scene from a single age value and describes the throne's block layout. The
 * timing helpers turn age into weights around the EYE_LOCK, IGNITION, STAND, DEPART and END marks.
 * bodyY, bodyPitch, slump and the hand offsets mix those weights, so each pose depends on age
 * alone. block layers special features over baseBlock, which fills the main volume with small
 * integer codes where 0 means empty.
 */
package com.dorrolia.scorchedarchitect.core;

public final class ThroneMath {
    public static final double X = 0;
    /**
     * Anchor of the throne; block and baseBlock subtract Z, cast to int, to get the local depth d.
     */
    public static final double Z = 28;
    public static final int EYE_LOCK = 140;
    public static final int IGNITION = 168;
    public static final int STAND = 286;
    public static final int DEPART = 320;
    public static final int END = 440;

    private ThroneMath() { }

    public static double rise(double age) {
        // The argument is 0 at age 260 and 1 at age 320, so the rise starts 26 before STAND and
        // its window closes at DEPART.
        return MotionCurves.ease((age - STAND + 26) / 60D);
    }

    public static double handRelease(double age) {
        return MotionCurves.ease((age - STAND) / 100D);
    }

    public static double press(double age) {
        // Bump scaled by .24 that ramps in over ages 168 to 190 and ramps out over 234 to 262.
        return .24 * CinematicMath.smooth((age - IGNITION) / 22D) * (1 - CinematicMath.smooth((age - IGNITION - 66) / 28D));
    }

    public static double departure(double age) {
        return CinematicMath.smooth((age - DEPART) / 120D);
    }

    public static double bodyY(double age) {
        // Rest height 4.4 dips by .35 from age 160 while still seated, gains 2 with rise and drops
        // 6.4 with departure.
        return 4.4 - .35 * CinematicMath.smooth((age - 160) / 22D) * (1 - rise(age)) + 2 * rise(age) - 6.4 * departure(age);
    }

    public static double bodyPitch(double age) {
        return -.045 * (1 - rise(age)) + .11 * CinematicMath.smooth((age - 165) / 28D) * (1 - CinematicMath.smooth((age - 222) / 46D));
    }

    public static double slumpWeight(double age) {
        return 1 - MotionCurves.ease((age - EYE_LOCK) / 24D);
    }

    public static BodyMotion.Pose slump(double age, double clock) {
        double w = slumpWeight(age);
        return new BodyMotion.Pose(-.25 * w, .11 * w, .06 * w, -.09 * w);
    }

    public static PartPose.Offset hand(Part part, double age) {
        var base = unassistedHand(part, age);
        if (part == Part.LEFT_LOWER) {
            var assist = ThroneChains.assist(age);
            return new PartPose.Offset(base.x() + assist.x(), base.y() + assist.y(), base.z() + assist.z());
        }
        return base;
    }

    public static PartPose.Offset unassistedHand(Part part, double age) {
        if (!part.isLimb()) return new PartPose.Offset(0, 0, 0);
        // free fades the pinned palm offset as handRelease grows, while the chain tug is added at
        // full strength.
        double free = 1 - handRelease(age);
        // Even limb indexes sit on the +X side and odd ones are mirrored; indexes 0 and 1 use the
        // upper palm target.
        double side = part.limbIndex % 2 == 0 ? 1 : -1;
        double palmX = (part.limbIndex < 2 ? 18.4 : 17) / 1.65;
        double palmY = (part.limbIndex < 2 ? 24.25 : 16.25) / 1.65;
        double palmZ = -((part.limbIndex < 2 ? 10.5 : -2.2)) / 1.65;
        var tug = ThroneChains.pull(part.limbIndex, age);
        // Each axis is the gap from the part's base position to its palm target; Y also subtracts
        // press, so pinned hands push down during ignition.
        return new PartPose.Offset(
            (side * palmX - PartPose.base(part).x()) * free + tug.x(),
            (palmY - (part.limbIndex < 2 ? 15.375 : 8.25) - press(age)) * free + tug.y(),
            (palmZ - PartPose.base(part).z()) * free + tug.z()
        );
    }

    public static int block(int x, int y, int z) {
        int h = y - 177, d = z - (int) Z, ax = Math.abs(x), base = baseBlock(x, y, z);
        double crest = Math.hypot(x, (h - 33) * 1.08);
        // The crest panel is tested before the empty check, so it can place blocks where baseBlock
        // gives 0. Example: x 0, h 33 gives crest 0 and code 4; x 6, h 33 gives crest 6, inside
        // the 5.3 to 6.8 ring, so code 3.
        if (d == 15 && h >= 26 && h <= 40 && ax <= 8)
            return crest >= 5.3 && crest <= 6.8 ? 3
                : Math.abs(h - 33) <= 1 && ax <= 4 ? ax <= 1 ? 4 : 1
                : ax == 7 && Math.abs(h - 33) <= 1 || (x == 0 && (h == 26 || h == 40)) ? 4 : base;
        if (base == 0) return base;
        if (h <= 2) {
            // Clips the platform corners: at h 0 a cell is dropped once ax plus its distance from
            // depth 5 exceeds 33.
            if (ax + Math.abs(d - 5) > 33 - h) return 0;
            return h == 2 && (ax % 6 == 0 || d == -7 || d == 19) ? 3 : base;
        }
        if (h < 7 && ax <= 13 && d >= -3 && d <= 17) {
            if (d == -3 && h >= 3 && h <= 5 && ax < 11) return ax % 5 == 0 ? 3 : 1;
            if (h == 6 && (ax == 12 || d == -2 || d == 16)) return 3;
        }
        if (ax >= 15 && ax <= 21 && h > 4 && h < 23) {
            if ((d == -7 || d == 7) && h % 7 == 0) return 3;
            if ((ax == 15 || ax == 21) && d % 7 == 0) return 3;
        }
        if (d >= 16 && d <= 20 && h > 9) {
            if ((ax == 2 || ax == 5 || ax == 7 || ax == 12 || ax == 14 || ax == 18) && d == 17)
                return h % 6 == 0 ? 3 : 2;
            if (h >= 37 && h <= 39 && d == 16) return 3;
        }
        return base;
    }

    private static int baseBlock(int x, int y, int z) {
        int h = y - 177, d = z - (int) Z, ax = Math.abs(x);
        // Cells outside this box are always empty, so block's later branches only refine cells
        // inside it.
        if (h < 0 || h > 47 || ax > 23 || d < -10 || d > 24) return 0;
        if (h <= 2 && ax <= 22 - h && d >= -9 + h && d <= 20) return h == 2 ? 3 : 1;
        if (h < 7 && ax <= 13 && d >= -3 && d <= 17) return h == 6 ? 3 : 2;
        if (h == 7 && ax <= 12 && d >= -2 && d <= 16) return ax > 10 ? 3 : 2;
        if (ax >= 15 && ax <= 19 && d >= -7 && d <= 2 && h <= 14) return (h == 14 || h == 4) ? 3
            : ax == 17 && d == -7 && h > 5 && h < 12 ? 4 : h % 5 == 0 ? 3 : 1;
        if (ax >= 16 && ax <= 21 && d >= 7 && d <= 14 && h <= 22) return (h == 22 || h == 8 || h == 15) ? 3
            : ax == 18 && d == 7 && h > 10 && h < 20 ? 4 : ax % 2 == 0 ? 1 : 2;
        if (d >= 16 && d <= 20 && ax <= 21) {
            // Back wall height per column: ax a multiple of 7 reaches 47 (ax 14), ax above 17
            // reaches 44 (ax 19), and the rest reach 40.
            int tip = 40 + (ax % 7 == 0 ? 7 : ax > 17 ? 4 : 0);
            if (h > tip) return 0;
            if (h < 9) return 2;
            boolean rib = ax <= 1 || ax >= 19 || ax == 6 || ax == 13;
            if (rib) return h % 9 == 0 ? 3 : 1;
            if (h > 29 && ax > 2 && ax < 18 && h < 36) return 0;
            return d == 16 && (h == 12 || h == 23 || h == 38) ? 3
                : d == 18 && (ax == 3 || ax == 10 || ax == 16) && h >= 15 && h <= 34 ? 4
                : d >= 19 ? 2 : 0;
        }
        // Stepped side fin: the filled column moves in from ax 23 by one every 10 heights, e.g. h
        // 25 gives ax 22.
        if (d >= 10 && d <= 16 && ax >= 20 && h >= 10 && h <= 38)
            return ax == 23 - ((h - 10) / 10) ? h % 8 == 0 ? 3 : 1 : 0;
        return 0;
    }
}
