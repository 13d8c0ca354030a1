/*
 * Places the rig's weapon: on the back when idle, in the sword motion during an attack, and along
 * a scripted discard that plants it in the ground. pose picks between the back pose and
 * SwordMotion.blade using grip and rack times from the timing. A SwordFlow can keep the blade out
 * past either bound. discard blends fixed key poses by age, and discardHand and discardRotation
 * derive the hand from that same blade so hand and weapon move together.
 */
package com.dorrolia.scorchedarchitect.core;

public final class WeaponRig {
    public static final Attack.Timing SECONDARY = SwordAction.timing(3);
    public static final int PLANT_IMPACT = 92;
    public static final int PLANT_RELEASE = 108;
    public record Pose(CinematicMath.Point at, HandArticulation.Rotation rotation, double grip) {}

    private WeaponRig() {}

    public static double secondaryAge(int animated, double age) { return age; }

    /** Weapon carried on the back, mirrored for the hand. */
    public static Pose back(int animated, double breath) {
        // Rig 0 uses +1 and any other rig -1, mirroring x and roll.
        double s = animated == 0 ? 1.0 : -1.0;
        return new Pose(new CinematicMath.Point(s * 3.85, 19.25 + breath, -3.05),
                new HandArticulation.Rotation(-0.12, 0.0, s * 0.16), 0.0);
    }

    public static Pose held(int animated, double age, Attack.Timing timing) {
        return held(animated, age, timing, false);
    }

    public static Pose held(int animated, double age, Attack.Timing timing, boolean secondary) {
        return SwordMotion.blade(animated, age, timing, secondary, 3);
    }

    public static double draw(double age, Attack.Timing timing) {
        // The first factor rises over six ticks starting 3 before grip time, and the second falls
        // over six ticks after rack time.
        return CinematicMath.smooth((age - SwordMotion.gripTime(timing) + 3.0) / 6.0)
                * (1.0 - CinematicMath.smooth((age - SwordMotion.rackTime(timing)) / 6.0));
    }

    public static Pose pose(int animated, double age, Attack.Timing timing, double breath) {
        return pose(animated, age, timing, breath, false, 3);
    }

    public static Pose pose(int animated, double age, Attack.Timing timing, double breath, boolean secondary) {
        return pose(animated, age, timing, breath, secondary, 3);
    }

    public static Pose pose(int animated, double age, Attack.Timing timing, double breath, boolean secondary, int kind) {
        return pose(animated, age, timing, breath, secondary, kind, SwordFlow.NONE);
    }

    public static Pose pose(int animated, double age, Attack.Timing timing, double breath,
            boolean secondary, int kind, SwordFlow flow) {
        // Flow entry lets the blade run before grip time and flow exit lets it run past rack time.
        // Secondary attacks and a null flow ignore both.
        boolean ingoing = flow != null && flow.entry() && !secondary;
        boolean outgoing = flow != null && flow.exit() && !secondary;
        if ((!ingoing && age < SwordMotion.gripTime(timing)) || (!outgoing && age >= SwordMotion.rackTime(timing)))
            return back(animated, breath);
        return SwordMotion.blade(animated, age, timing, secondary, kind, flow);
    }

    /** Endpoint of the discard motion: the weapon standing in the ground. */
    public static Pose planted(int animated) {
        double s = animated == 0 ? 1.0 : -1.0;
        return new Pose(new CinematicMath.Point(s * 16.5, 8.0, 12.0),
                new HandArticulation.Rotation(0.0, 0.0, 0.0), 0.0);
    }

    /** Takes the weapon off the back, lifts it, and plants it in the ground. */
    public static Pose discard(int animated, double age) {
        double s = animated == 0 ? 1.0 : -1.0;
        Pose back = back(animated, 0.0);
        Pose lift = new Pose(new CinematicMath.Point(s * 11.0, 22.0, 4.0),
                new HandArticulation.Rotation(-0.05, 0.0, 0.0), 1.0);
        Pose ground = planted(animated);
        // The key ages in ticks are: on the back until 18, lifted by 54, seven above the planted
        // spot by 74, then down into the ground by 92, the same value as PLANT_IMPACT. Grip goes
        // from 0 on the back to 1 once lifted.
        if (age < 18.0) return back;
        if (age < 54.0) return SwordMotion.mix(back, lift, (age - 18.0) / 36.0);
        if (age < 74.0) return SwordMotion.mix(lift, new Pose(ground.at().add(0.0, 7.0, 0.0),
                ground.rotation(), 1.0), (age - 54.0) / 20.0);
        return SwordMotion.mix(new Pose(ground.at().add(0.0, 7.0, 0.0), ground.rotation(), 1.0),
                ground, (age - 74.0) / 18.0);
    }


    /** Hand offset that follows the grip of the discarded weapon, fading in at the start and out after release. */
    public static PartPose.Offset discardHand(int animated, double age) {
        Pose blade = discard(animated, age);
        // The hand rotation is solved from the blade's rotation, so the hand follows the grip.
        HandArticulation.Rotation solved = SwordMotion.handForBlade(animated, blade.rotation());
        CinematicMath.Point relative = RigTransforms.toWorldVector(
                SwordMotion.rotate(SwordMotion.GRIP_MODEL, solved));
        double s = animated == 0 ? 1.0 : -1.0;
        // Fades in over the first 18 ticks and out over 22 ticks from PLANT_RELEASE (108), so the
        // hand lets go only after the weapon has stood planted since 92.
        double fade = CinematicMath.smooth(age / 18.0)
                * (1.0 - CinematicMath.smooth((age - PLANT_RELEASE) / 22.0));
        // The blade position minus the rotated grip vector gives the hand position, then fixed
        // offsets of 8 on mirrored x and 15.375 on y are removed and everything is scaled by fade.
        return new PartPose.Offset((blade.at().x() - relative.x() - s * 8.0) * fade,
                (blade.at().y() - relative.y() - 15.375) * fade, (blade.at().z() - relative.z()) * fade);
    }

    public static HandArticulation.Rotation discardRotation(int animated, double age) {
        HandArticulation.Rotation held = SwordMotion.handForBlade(animated, discard(animated, age).rotation());
        double fade = CinematicMath.smooth(age / 18.0)
                * (1.0 - CinematicMath.smooth((age - PLANT_RELEASE) / 22.0));
        // Uses the same fade as discardHand, so rotation and offset ease in and out together.
        return HandArticulation.blend(HandArticulation.rest(animated), held, fade);
    }
}
