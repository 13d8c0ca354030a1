/*
 * Works out how far a strike should be bent toward a target, then adds that offset to blade
 * segments, part offsets or rig poses. correction finds the blade's contact point at its contact
 * tick and clamps the gap to the target per axis. It then fades that pull in and out across the
 * attack timing, and the shift methods apply the result.
 */
package com.dorrolia.scorchedarchitect.core;

public final class WeaponAim {
    public static final int LOCK_MARGIN = 14;
    private WeaponAim() {}

    public static boolean mayTrack(double phase, int impact) {
        // True from phase 0 up to, but not including, 14 ticks before impact.
        return phase >= 0.0 && phase < impact - LOCK_MARGIN;
    }

    public static CinematicMath.Point correction(int index, double phase, Attack.Timing timing,
            boolean offhand, int weapon, CinematicMath.Point target) {
        SwordMotion.Segment blade = SwordMotion.trackSegment(index, SwordAction.contactTick(weapon), weapon);
        // Weapon 4 aims with its tip; all other weapons aim with the midpoint between tip and
        // heel.
        CinematicMath.Point contact = weapon == 4 ? blade.tip() : new CinematicMath.Point(
                (blade.tip().x() + blade.heel().x()) * 0.5,
                (blade.tip().y() + blade.heel().y()) * 0.5,
                (blade.tip().z() + blade.heel().z()) * 0.5);
        double gate = SwordMotion.gripTime(timing);
        // in ramps up from grip time to the end of windup, and out falls after the active window
        // over 68% of recovery. The max(1, ...) guards against zero-length spans.
        double in = CinematicMath.smooth((phase - gate)
                / Math.max(1.0, timing.windup() - gate));
        double out = 1.0 - CinematicMath.smooth((phase - timing.windup() - timing.active())
                / Math.max(1.0, timing.recovery() * 0.68));
        // Weapons 8 and 10 are never pulled downward, and the others at most 6 down. For example,
        // a target 20 above the contact point gives 18 before fading.
        double floor = weapon == 8 || weapon == 10 ? 0.0 : -6.0;
        return new CinematicMath.Point(clamp(target.x() - contact.x(), -14, 14) * in * out,
                clamp(target.y() - contact.y(), floor, 18) * in * out,
                clamp(target.z() - contact.z(), -16, 16) * in * out);
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    public static SwordMotion.Segment shift(SwordMotion.Segment segment, CinematicMath.Point delta) {
        return new SwordMotion.Segment(segment.heel().add(delta.x(), delta.y(), delta.z()),
                segment.tip().add(delta.x(), delta.y(), delta.z()));
    }

    public static PartPose.Offset shift(PartPose.Offset pose, CinematicMath.Point delta) {
        return new PartPose.Offset(pose.x() + delta.x(), pose.y() + delta.y(), pose.z() + delta.z());
    }

    public static WeaponRig.Pose shift(WeaponRig.Pose pose, CinematicMath.Point delta) {
        return new WeaponRig.Pose(pose.at().add(delta.x(), delta.y(), delta.z()),
                pose.rotation(), pose.grip());
    }
}
