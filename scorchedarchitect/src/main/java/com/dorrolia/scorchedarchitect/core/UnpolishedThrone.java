package com.dorrolia.scorchedarchitect.core;

/**
 * The seated figure on the square throne and the throne's block shape: a
 * computed set piece, not a keyframe playback engine.
 */
public final class UnpolishedThrone {

    /**
     * The block shape uses Z truncated to an int.
     */
    public static final double X = 0, Z = 28;

    private UnpolishedThrone() {}

    public static final int EYE_LOCK = 140, IGNITION = 168, STAND = 286,
        DEPART = 320, END = 440;

    /**
     * The input goes from 0 at age 260 to 1 at DEPART.
     */
    public static double rise(double age) { return MotionCurves.ease((age - 260.0) / 60.0); }
    public static double handRelease(double age) {
        // The grip lets go once the figure stands.
        return MotionCurves.ease((age - STAND) / 100.0);
    }

    /** A brief press on the hands around ignition. */
    public static double press(double age) {
        // Amplitude 0.24, switched on from IGNITION over 22 and off from 234 over 28.
        return 0.24 * CinematicMath.smooth((age - 168) / 22.0)
            * (1 - CinematicMath.smooth((age - 234) / 28.0));
    }
    public static double departure(double age) {
        return CinematicMath.smooth((age - DEPART) / 120.0);
    }

    /** Seated height: a small settle near ignition, a rise when standing,
     * then a sink on departure. */
    public static double bodyY(double age) {
        // With rise and departure both at 1, this comes to 4.4 + 2.0 - 6.4 = 0.
        return 4.4
            - 0.35 * CinematicMath.smooth((age - 160.0) / 22.0) * (1 - rise(age))
            + 2.0 * rise(age) - 6.4 * departure(age);
    }

    /** One seated lean, held between the ignition settle and the rise. */
    public static double bodyPitch(double age) {
        // The lean begins at EYE_LOCK + 25 = 165 and fades from 222.
        return -0.045 * (1 - rise(age))
            + 0.11 * CinematicMath.smooth((age - EYE_LOCK - 25) / 28.0)
                * (1 - CinematicMath.smooth((age - 222.0) / 46.0));
    }

    public static PartPose.Offset hand(Part p, double age) {
        PartPose.Offset base = unassistedHand(p, age);
        // Only this hand gets the chain assist, and it comes on top of the pull already in
        // unassistedHand.
        if (p == Part.LEFT_LOWER) {
            // The left lower hand is additionally steadied by the chains.
            CinematicMath.Point help = ThroneChains.assist(age);
            return new PartPose.Offset(base.x() + help.x(), base.y() + help.y(), base.z() + help.z());
        }
        return base;
    }

    /** The hand's motion before the chains' assist is added. */
    public static PartPose.Offset unassistedHand(Part p, double age) {
        if (!p.isLimb()) return new PartPose.Offset(0, 0, 0);
        // The hand holds its palm position on the throne and blends back to
        // its base pose as the grip is released.
        double k = 1.0 - handRelease(age);
        // Even limbs sit on the +x side and odd limbs mirror them. Indices 0 and 1 are the upper
        // pair.
        double s = p.limbIndex % 2 == 0 ? 1 : -1;
        boolean upper = p.limbIndex < 2;
        double tx = (upper ? 18.4 : 17.0) / 1.65;
        double ty = (upper ? 24.25 : 16.25) / 1.65;
        double tz = -(upper ? 10.5 : -2.2) / 1.65;

        CinematicMath.Point help = ThroneChains.pull(p.limbIndex, age);
        // With k = 1 the hand sits at its palm target. As k falls to 0, only the chain pull
        // remains.
        return new PartPose.Offset(
            (s * tx - PartPose.base(p).x()) * k + help.x(),
            (ty - (upper ? 15.375 : 8.25) - press(age)) * k + help.y(),
            (tz - PartPose.base(p).z()) * k + help.z());
    }

    /** The throne as a tiered object: stepped base, inner dais, corner
     * braziers, and a tall back with ribs. Returns 0 for empty, otherwise a
     * material code. */
    public static int block(int x, int y, int z) {
        final int FLOOR = UnpolishedSummit.FLOOR;
        // The throne stands on the court surface at FLOOR.
        int top = FLOOR + 1;
        int h = y - top, d = z - (int) Z, ax = Math.abs(x);
        // This box must match the FLOOR + 48 raise in UnpolishedSummit.column, or surface() would
        // start below the throne.
        if (h < 0 || h > 47 || ax > 23 || d < -10 || d > 24) return 0;
        // Stepped base, dais and its rim.
        if (h <= 2 && ax <= 22 - h && d >= -9 + h && d <= 20)
            return h == 2 ? 3 : 1;
        if (h < 7 && ax <= 13 && d >= -3 && d <= 17)
            return h == 6 ? 3 : 2;
        if (h == 7 && ax <= 12 && d >= -2 && d <= 16)
            return ax > 10 ? 3 : 2;
        // Two pairs of mirrored braziers, each with a lit face.
        if (ax >= 15 && ax <= 19 && d >= -7 && d <= 2 && h <= 14) {
            if (h == 14 || h == 4) return 3;
            // The lit face is the single front block at ax 17, h 6..11.
            if (ax == 17 && d == -7 && h > 5 && h < 12) return 4;
            return h % 5 == 0 ? 3 : 1;
        }
        if (ax >= 16 && ax <= 21 && d >= 7 && d <= 14 && h <= 22) {
            if (h == 22 || h == 8 || h == 15) return 3;
            if (ax == 18 && d == 7 && h > 10 && h < 20) return 4;
            return ax % 2 == 0 ? 1 : 2;
        }
        if (d < 16 || d > 20 || ax > 21) {
            // Outside the back wall only the side stays remain. They sit at ax 23 for h 10..19, 22
            // up to h 29, and 21 up to h 38.
            if (d < 10 || d > 16 || ax < 20
                || h < 10 || h > 38) return 0;
            // Slanted side stays that step inward every ten blocks of height.
            return ax == 23 - (h - 10) / 10 ? (h % 8 == 0 ? 3 : 1) : 0;
        }
        // The throne back: a spiked wall with ribs, an open band and lights.
        int tip = 40 + (ax % 7 == 0 ? 7 : ax > 17 ? 4 : 0);
        if (h > tip) return 0;
        if (h < 9) return 2;
        boolean buttress = ax <= 1 || ax >= 19 || ax == 6 || ax == 13;
        if (buttress) return h % 9 == 0 ? 3 : 1;
        if (h > 29 && ax > 2 && ax < 18 && h < 36) return 0;
        if (d == 16 && (h == 12 || h == 23 || h == 38)) return 3;
        if (d == 18 && (ax == 3 || ax == 10 || ax == 16) && h >= 15 && h <= 34) return 4;
        // Only d 19..20 is solid here, and d 16 and 18 carry just the trim and lights.
        return d >= 19 ? 2 : 0;
    }
}
