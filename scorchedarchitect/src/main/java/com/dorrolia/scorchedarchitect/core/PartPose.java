/*
 * Computes position offsets for the five parts: a fixed resting offset per part from base, plus an
 * attack-driven motion offset that changes with the attack's age. The simple overload derives
 * motion from age and windup alone. The aim-aware overload moves lower hands toward a target
 * during DUAL_SMASH. The Timing overload chooses among GroundRendMotion, SweepMotion, the aimed
 * smash and AttackPerformance. All easing goes through smooth, which delegates to
 * MotionCurves.ease.
 */
package com.dorrolia.scorchedarchitect.core;

/** Base offsets and attack motion offsets for every part. */
public final class PartPose {
    private PartPose() {}

    public record Offset(double x, double y, double z) {}

    /**
     * Left and right limbs mirror each other in x, and the lower limbs sit 1.75 forward in z; the
     * switch has no default, so it must name every Part constant.
     */
    public static Offset base(Part part) {
        return switch (part) {
            case CORE -> new Offset(0, 0, 0);
            case LEFT_UPPER -> new Offset(8, 12, 0);
            case RIGHT_UPPER -> new Offset(-8, 12, 0);
            case LEFT_LOWER -> new Offset(9, 4, 1.75);
            case RIGHT_LOWER -> new Offset(-9, 4, 1.75);
        };
    }

    /**
     * The core always gets a zero offset. Each division uses Math.max(1, windup), so a windup of 0
     * does not divide by zero.
     */
    public static Offset motion(Part part, Attack attack, double age, int windup) {
        if (!part.isLimb()) return new Offset(0, 0, 0);
        if (attack == Attack.DUAL_SMASH) {
            // Right-side hands lag 10 behind the left, so the two smashes land one after the
            // other.
            double delay = part == Part.RIGHT_LOWER || part == Part.RIGHT_UPPER ? 10 : 0;
            double t = age - delay, y;
            // Three phases: a rise to 3 during the windup, a drop from 3 to -3 over the next 4,
            // then an ease from -3 back toward 0 over 24. Example: windup 20, right hand at age 32
            // gives t = 22, in the drop phase with ease input 0.5.
            if (t < windup) y = 3 * smooth(Math.max(0, t) / Math.max(1, windup));
            else if (t < windup + 4) y = 3 - 6 * smooth((t - windup) / 4);
            else y = -3 * (1 - smooth((t - windup - 4) / 24));
            return new Offset(0, y, 0);
        }
        if (attack == Attack.DYSON_SHELL || attack == Attack.GRAVITIC_GRASP) {
            // Casting lift: lower arms rise higher than upper arms.
            double p = smooth(Math.min(age / Math.max(1, windup), 1));
            return new Offset(0, (part.limbIndex < 2 ? 1.5 : 4.0) * p, 0);
        }
        double q = smooth(age / Math.max(1, windup));
        // +1 for left parts and -1 for right, so x offsets mirror; a negated side moves a hand
        // inward instead of outward.
        double side = part == Part.LEFT_UPPER || part == Part.LEFT_LOWER ? 1 : -1;
        boolean upper = part.limbIndex < 2;
        return switch (attack) {
            case CINDER_SPIRAL -> new Offset(side * (upper ? 3 : 1) * q, (upper ? 3 : 1) * q, 2 * q);
            case HELLFIRE_SALVO, ASHEN_VOLLEY -> new Offset(
                    side * (upper ? 1.8 : 0.5) * q,
                    (upper ? 1.4 : 0.6) * q,
                    (upper ? 4 : 1) * q);
            case STARFALL -> new Offset(side * (upper ? 2 : 1) * q, (upper ? 4 : 2) * q, 0);
            case ECLIPSE_LANCE -> new Offset(-side * q, (upper ? 2 : 1) * q, (upper ? 5 : 2) * q);
            case RIFT_CROSS -> new Offset(side * 3 * q, (upper ? 1 : 3) * q, 0);
            case HORIZON_SNARE -> new Offset(side * q, (upper ? 4 : 5) * q, 2 * q);
            case FRACTURE_TRIAL, SEISMIC_RING, FURNACE_PURGE -> new Offset(side * 1.5 * q, -1.5 * q, 2 * q);
            case TERRAIN_RUPTURE, PILLAR_HURL -> new Offset(
                    side * 1.7 * q,
                    (upper ? 4.5 : 3) * q,
                    3 * q);
            case WORLD_BREAKER, EXTINCTION_SPIRAL -> new Offset(
                    side * 3 * q,
                    (upper ? 4 : 2) * q,
                    1.5 * q);
            case RUNE_RECKONING, INVERSION_PROTOCOL, STILLNESS_EDICT, EMBER_EDICT -> new Offset(
                    -side * 1.2 * q,
                    (upper ? 2 : 3) * q,
                    2.5 * q);
            case ECLIPSE_LOCK -> new Offset(side * 2.5 * q, (upper ? 1 : 4) * q, 4 * q);
            case SEARING_LANCE -> new Offset(-side * 0.65 * q, 0.8 * q, 3.4 * q);
            case CATACLYSM_DASH -> new Offset(-side * q, -0.5 * q, -2 * q);
            default -> new Offset(0, 0, 0);
        };
    }

    /**
     * Only lower hands in DUAL_SMASH take the aimed path; every other part or attack falls back to
     * the four-argument motion.
     */
    public static Offset motion(Part part, Attack attack, double age, int windup, double aimX, double aimZ) {
        if (attack != Attack.DUAL_SMASH || part == Part.CORE || part.limbIndex < 2)
            return motion(part, attack, age, windup);
        double t = age - (part == Part.RIGHT_LOWER ? 10 : 0);
        // Horizontal travel finishes 8 before the windup ends; Math.max keeps the divisor at least
        // 1 when windup is 9 or less.
        double travel = smooth(t / Math.max(1, windup - 8));
        double restore = 1 - smooth((t - windup - 6) / 22);
        // The left hand targets aimX + 5 and the right aimX - 5, measured from the hand's base;
        // e.g. LEFT_LOWER with aimX 0 needs x = 0 + 5 - 9 = -4.
        double x = aimX + (part == Part.LEFT_LOWER ? 5 : -5) - base(part).x();
        double z = aimZ - base(part).z();
        // The hand lifts to 4 while it travels, slams from 4 to -4 over the last 8 of the windup,
        // then eases up from -4 as restore falls.
        double y = t < windup - 8 ? 4 * travel : t < windup
                ? 4 - 8 * smooth((t - windup + 8) / 8)
                : -4 * restore;
        return new Offset(x * travel * restore, y, z * travel * restore);
    }

    /**
     * Order matters: GroundRendMotion claims every limb for its attacks before the HORIZON_SWEEP
     * and DUAL_SMASH lower-hand cases are checked.
     */
    public static Offset motion(Part part, Attack attack, double age, Attack.Timing timing, double aimX, double aimZ) {
        if (part.isLimb() && GroundRendMotion.attack(attack))
            return GroundRendMotion.hand(part.limbIndex, age, timing);
        if (part.isLimb() && part.limbIndex >= 2 && attack == Attack.HORIZON_SWEEP)
            return SweepMotion.hand(part.limbIndex, age, timing);
        if (attack == Attack.DUAL_SMASH && part.isLimb() && part.limbIndex >= 2) {
            Offset o = motion(part, attack, age, timing.windup(), aimX, aimZ);
            if (attack == Attack.DYSON_SHELL || attack == Attack.GRAVITIC_GRASP) {
                double dur = timing.recovery() > 0 ? timing.recovery() : 10;
                double start = timing.windup() + timing.active() - (timing.recovery() > 0 ? 0 : 10);
                double release = smooth((age - start) / dur);
                return new Offset(o.x() * (1 - release), o.y() * (1 - release), o.z() * (1 - release));
            }
            if (attack == Attack.DUAL_SMASH || attack == Attack.HAND_CRUSH) return o;
            double dur = Math.max(10, timing.recovery());
            double slam = age - (timing.total() - dur);
            double release = 1 - smooth(slam / dur);
            return new Offset(o.x() * release, o.y() * release, o.z() * release);
        }
        // Takes the pose at the moment the windup ends by passing windup as the age;
        // AttackPerformance receives it along with the real age and timing.
        Offset ready = motion(part, attack, timing.windup(), timing.windup());
        return AttackPerformance.offset(part, attack, age, timing, ready);
    }

    private static double smooth(double x) {
        return MotionCurves.ease(x);
    }
}
