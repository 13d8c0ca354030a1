/*
 * Produces sentinel arm, body and crouch poses from a role and an age in ticks. strike picks the
 * tick of the blow for each role. sample builds eased wind, hit and settle weights around that
 * tick and feeds them into one of three pose shapes. mix blends two such poses for transitions.
 */
package com.dorrolia.scorchedarchitect.core;

/** Sentinel arm and body poses across wind-up, strike, and recovery. */
public final class SentinelMotion {
    private SentinelMotion() {}

    public record Pose(HandArticulation.Rotation right, HandArticulation.Rotation left,
            HandArticulation.Rotation body, double crouch) {}

    /**
     * Roles 0, 1 and 3 have their own strike ticks; every other role, negative ones included,
     * strikes at 50.
     */
    public static int strike(int role) {
        return switch (role) {
            case 0 -> 25; case 1 -> 40; case 3 -> 34; default -> 50;
        };
    }

    public static Pose sample(int role, double age) {
        int strike = strike(role);
        // For role 0 (strike 25), wind's ease input reaches 1 at age 19, and hit's runs from 0 at
        // 20.5 to 1 at 29.5. Settle's runs from 0 at 30 to 1 at 37, and one minus its eased value
        // scales both other weights after the blow.
        double settle = 1.0 - MotionCurves.ease((age - strike - 5) / 7.0);
        double wind = MotionCurves.ease(age / Math.max(1, strike - 6)) * settle;
        double hit = MotionCurves.ease((age - strike + 4.5) / 9.0) * settle;
        if (role == 3)
            return new Pose(
                new HandArticulation.Rotation(-.65 - .35 * wind + .2 * hit, 0, .08),
                new HandArticulation.Rotation(-.8 - .5 * wind - .42 * hit, .3 + .12 * wind - .25 * hit, -.12),
                new HandArticulation.Rotation(.07 * wind + .09 * hit, .3 * wind - .58 * hit, -.035 * hit),
                .6 * wind + .3 * hit);
        // Role 3 has its own pose above; other positive roles share this one, and zero or negative
        // roles fall through to the last.
        if (role > 0)
            return new Pose(
                new HandArticulation.Rotation(-.4 - 1.55 * wind + .35 * hit, -.12 * wind, .08 + .15 * hit),
                new HandArticulation.Rotation(-.3 - .8 * wind + .3 * hit, .2 * wind, -.08 - .14 * wind),
                new HandArticulation.Rotation(-.07 * wind + .12 * hit, .06 * wind - .12 * hit, 0),
                .25 * wind);
        return new Pose(
            new HandArticulation.Rotation(-.35 - 1.9 * wind + 2.55 * hit,
                     -.55 * wind + .95 * hit, .08 - .18 * wind + .15 * hit),
            new HandArticulation.Rotation(-.4 - .45 * wind + .2 * hit, .18 * wind, -.08 - .1 * wind),
            new HandArticulation.Rotation(-.07 * wind + .16 * hit, .28 * wind - .55 * hit, -.035 * hit),
            .55 * wind + .25 * hit);
    }

    /**
     * t is eased once, then each rotation is slerped and crouch interpolated with that same
     * weight.
     */
    public static Pose mix(Pose from, Pose to, double t) {
        double eased = MotionCurves.ease(t);
        return new Pose(RigTransforms.slerp(from.right, to.right, eased),
                RigTransforms.slerp(from.left, to.left, eased),
                RigTransforms.slerp(from.body, to.body, eased),
                from.crouch + (to.crouch - from.crouch) * eased);
    }
}
