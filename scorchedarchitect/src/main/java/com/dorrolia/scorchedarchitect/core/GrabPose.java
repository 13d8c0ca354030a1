/*
 * Poses the lower arm parts during the two grab attacks so that the hand's grip cavity sits on a
 * grip point from CinematicMath.gripFeet. Every other part and attack goes to PartPose.motion.
 * motion calls rotation for the hand's turn, rotates GripContact.CAVITY by that turn, and
 * subtracts the result from the grip point to place the part.
 */
package com.dorrolia.scorchedarchitect.core;

/** Part offsets and hand rotations for the grab attacks. */
public final class GrabPose {
    private GrabPose() {}

    public static HandArticulation.Rotation rotation(int arm, Attack attack, double tick, Attack.Timing t,
            CinematicMath.Point destination) {
        int hand = arm % 2;
        CinematicKind kind = attack == Attack.DUAL_SMASH ? CinematicKind.DUAL_SMASH : CinematicKind.HAND_CRUSH;
        CinematicMath.Point action = CinematicMath.gripFeet(kind, hand, destination, tick, t);
        // The turn ramps in over the windup, and the floor of 1 on the divisor keeps a zero windup
        // from dividing by zero.
        double strength = CinematicMath.smooth(tick / Math.max(1, t.windup()));
        double strike = t.windup() + t.active();
        // The fade starts at the strike, or 10 ticks earlier when there is no recovery, and spans
        // at least 10 ticks. For example, windup 20, active 10 and recovery 0 give a fade argument
        // of 0 at tick 20 and 1 at tick 30.
        strength *= 1.0 - CinematicMath.smooth(
                (tick - (t.recovery() > 0 ? strike : strike - 10.0)) / Math.max(10, t.recovery()));
        return HandArticulation.blend(HandArticulation.rest(arm),
                HandArticulation.captureFacing(arm, action), strength);
    }

    public static PartPose.Offset motion(Part p, Attack attack, double tick, Attack.Timing t,
            CinematicMath.Point left, CinematicMath.Point right, double x, double z) {
        PartPose.Offset base = PartPose.base(p);
        if ((attack != Attack.DUAL_SMASH && attack != Attack.HAND_CRUSH)
                || (p != Part.LEFT_LOWER && p != Part.RIGHT_LOWER)) {
            PartPose.Offset o = PartPose.motion(p, attack, tick, t, x, z);
            if (p.isLimb()) {
                double down = CombatMath.recoveryLowering(tick, t);
                if (attack == Attack.SEISMIC_RING || attack == Attack.FRACTURE_TRIAL) {
                    down = Math.max(down, CinematicMath.smooth((tick - t.windup() + 8.0) / 8.0)
                            * (1.0 - CinematicMath.smooth((tick - t.total() + 20.0) / 20.0)));
                }
                // At full lowering, y becomes minus the base y, which cancels the part's rest
                // height.
                return new PartPose.Offset(o.x(), o.y() * (1.0 - down) - base.y() * down, o.z());
            }
            return o;
        }

        int arm = p == Part.LEFT_LOWER ? 0 : 1;
        CinematicMath.Point destination = arm == 0 ? left : right;
        CinematicKind kind = attack == Attack.DUAL_SMASH
                ? CinematicKind.DUAL_SMASH : CinematicKind.HAND_CRUSH;
        CinematicMath.Point action = CinematicMath.gripFeet(kind, arm, destination, tick, t);
        HandArticulation.Rotation rotation = rotation(p.limbIndex, attack, tick, t, destination);
        CinematicMath.Point contact = RigTransforms.toWorldVector(RigTransforms.rotate(GripContact.CAVITY, rotation));
        // Subtracting the rotated cavity puts the cavity, rather than the part origin, on the grip
        // point, and y uses fixed constants in place of the base y.
        return new PartPose.Offset(
                action.x() - base.x() - contact.x(),
                action.y() + 0.6060606060606061 - 8.25 - contact.y(),
                action.z() - base.z() - contact.z());
    }
}
