/*
 * Computes body lift, pitch, yaw and roll for a moment of an attack, blended with idle motion.
 * Attacks owned by ReferenceAttackMotion are answered by it directly. Otherwise the idle pose is
 * faded by IdleMotion.weight, and an attack pose is added from one of four branches: ground rend,
 * colossus leap, main sword actions, or a Choreography script keyed on its body style. A shared
 * exhaustion term then drags lift during long recoveries, and the final pitch is clamped.
 * Everything comes from the arguments; no state is kept between calls.
 */
package com.dorrolia.scorchedarchitect.core;

/** Pure finite-time body offsets for attack and idle motion. */
public final class BodyMotion {
    public record Pose(double lift, double pitch, double yaw, double roll) {}

    /** Samples the body pose using idle stage 0. */
    public static Pose sample(Attack attack, double ticksSinceStart, Attack.Timing t, double animationTime) {
        // Delegates with idle stage 0.
        return sample(attack, ticksSinceStart, t, animationTime, 0);
    }
    /** Samples the body pose for an attack, blended with the idle pose of the given stage. */
    public static Pose sample(Attack attack, double ticksSinceStart, Attack.Timing t, double animationTime, int stage) {
        if (ReferenceAttackMotion.owns(attack)) return ReferenceAttackMotion.body(attack, ticksSinceStart, t);
        Pose idle = IdleMotion.body(animationTime, stage);
        // For NONE or any tick outside [0, total), only the idle pose is returned and no attack
        // branch runs.
        if (attack == Attack.NONE || ticksSinceStart < 0 || ticksSinceStart >= t.total() || t.total() <= 0)
            return idle;
        // w scales most attack terms in the leap, sword and script branches; the ground-rend
        // branch ignores it.
        double w = AttackPerformance.settle(ticksSinceStart, t);
        double idleFade = IdleMotion.weight(attack, ticksSinceStart, t);
        double lift = idle.lift() * idleFade, pitch = idle.pitch() * idleFade;
        double yaw = idle.yaw() * idleFade, roll = idle.roll() * idleFade;
        // y counts ticks from the end of windup: negative during windup, 0 at the first active
        // tick.
        double y = ticksSinceStart - t.windup();

        Pose pose;
        if (GroundRendMotion.attack(attack)) {
            // progress runs 0 to 1 over the windup, with the divisor at least 1. Example: windup
            // 50 at tick 40 gives .8, where the falling ramp's input reaches 0.
            double progress = Math.max(0, ticksSinceStart) / Math.max(1, t.windup());
            double coil = MotionCurves.ease(progress / 0.62);
            double suspension = MotionCurves.ease((progress - 0.62) / (.8 - .62)) * (1 - MotionCurves.ease((progress - .8) / .1));
            double falling = MotionCurves.snap((progress - .8) / (1 - .8));
            double vanish = 1 - MotionCurves.ease((y - 70) / 36);
            double shock = y < 0 ? 0 : 1 - MotionCurves.ease((y - 2) / 6);
            double quake = MotionCurves.ease((y - 8) / 22) * (1 - MotionCurves.ease((y - 40) / 10));
            double recover = MotionCurves.ease((y - 40) / 20) * (1 - MotionCurves.ease((y - 70) / 30));
            double stand = MotionCurves.ease((y - 70 + 10) / 10) * (1 - MotionCurves.ease((y - 70) / 30));
            double skyward = MotionCurves.strike(y - 70, 3, 5, 22);
            double settle = MotionCurves.recoil(y - 70 - 6, 12, 44);
            double armStart = .55 * coil, pitchStart = -.075 * coil;
            double armLow = -1.55, pitchLow = .15;
            double armBrace = -.95, pitchBrace = .11;
            double a, p;
            // During windup, arm and pitch move from the coiled start toward the low pose by
            // falling. Afterwards they move from low toward brace, scaled by vanish, which keys on
            // y minus 70.
            if (y < 0) { a = armStart + (armLow - armStart) * falling; p = pitchStart + (pitchLow - pitchStart) * falling; }
            else { double brace = MotionCurves.ease((y - 6) / 12); a = (armLow + (armBrace - armLow) * brace) * vanish; p = (pitchLow + (pitchBrace - pitchLow) * brace) * vanish; }
            // Each added term is gated by its own window of y. One expression therefore covers
            // suspension tremor, shock, quake, recovery, standing, the skyward lift and the final
            // settle.
            a += .05 * MotionCurves.tremor(animationTime, 1.1, 1) * suspension + .06 * Math.sin(animationTime * 4.7) * shock - .3 * quake + .05 * MotionCurves.tremor(animationTime, 1.3, 1) * quake + .7 * recover + .9 * stand - 1.0 * skyward - .6 * settle + .12 * Math.sin(animationTime * .3) * settle;
            p += .012 * Math.sin(animationTime * 5.1) * shock + .05 * quake - .1 * recover - .1 * stand + .17 * skyward + .05 * settle;
            double r = .02 * Math.sin(y * .9) * quake + .012 * Math.sin(y * .35) * (recover + stand) + .015 * Math.sin(animationTime * .4) * settle + .012 * Math.sin(animationTime * 6.3 + 1) * shock;
            // Ground rend never yaws; roll carries only small oscillations.
            pose = new Pose(a, p, 0, r);
        } else if (attack == Attack.COLOSSUS_LEAP) {
            double crouch = Math.min(1, Choreography.coil(ticksSinceStart, t)) * w;
            double hang = Choreography.hang(ticksSinceStart, t) * w;
            // The launch window's closing ramp starts at y 28, while descent has already begun at
            // y 19.8 and impact keys on y 36.
            double launch = MotionCurves.ease(y / 5) * (1 - MotionCurves.ease((y - 36 + 8) / 8));
            double descent = MotionCurves.ease((y - 19.8) / 10) * (1 - MotionCurves.ease((y - 36) / 3));
            double impact = MotionCurves.strike(y - 36, 2, 6, 30) * w;
            double tuck = .05 * MotionCurves.tremor(animationTime, 1.1, 1) * hang;
            // Bent start, dramatic launch, fully extended descent, then compression on impact.
            pose = new Pose(-1.6 * crouch + 2.4 * launch - 2.6 * impact + tuck,
                    .1 * crouch - .19 * launch + .3 * descent + .16 * impact,
                    0, .02 * Math.sin(animationTime * .7) * launch);
        } else if (SwordAction.main(attack)) {
            double brace = Math.min(1, Choreography.coil(ticksSinceStart, t)) * w;
            double hang = Choreography.hang(ticksSinceStart, t) * w;
            // delivery and flesh start 1 and 3 ticks past windup, so flesh lags delivery.
            double delivery = MotionCurves.recoil(y - 1, 12, 30) * w;
            double flesh = MotionCurves.recoil(y - 3, 16, 25) * w;
            double blade = .03 * MotionCurves.tremor(animationTime, 1.1, 1) * hang;

            double phase = y - 48;
            // over is 0 until the active phase and starts closing at y 48. Only the twin-spin yaw
            // and roll use it.
            double over = y > 0
                    ? MotionCurves.ease(y / 6) * (1 - MotionCurves.ease(phase / 8)) * w : 0;
            pose = switch (attack) {
                case SOVEREIGN_CROSSCUT -> new Pose(-.85 * brace + .75 * flesh + blade,
                        -.065 * brace + .16 * flesh, .22 * brace - .52 * delivery, -.07 * delivery);
                case SWORD_THRUST -> new Pose(-.55 * brace + 1.05 * MotionCurves.recoil(y - 18, 16, 26) * w + blade,
                        -.06 * brace + .19 * flesh, .10 * brace - .16 * delivery, .05 * delivery);
                case SWORD_LOW_SWEEP -> new Pose(-1.4 * brace - .9 * flesh + blade,
                        .04 * brace + .12 * flesh, .35 * brace - .75 * delivery, -.09 * delivery);
                case SWORD_HIGH_SWEEP -> new Pose(.6 * brace + .4 * flesh + blade,
                        -.05 * brace - .06 * flesh, -.3 * brace + .6 * delivery, .08 * delivery);
                case SWORD_RISING_CUT -> new Pose(-1.1 * brace + 1.8 * MotionCurves.recoil(y - 4, 10, 24) * w + blade,
                        .12 * brace - .17 * flesh, .10 * brace - .2 * delivery, -.05 * flesh);
                // y * .314 completes one sine cycle about every 20 ticks (2π / .314 ≈ 20.01).
                case SWORD_TWIN_SPIN -> new Pose(-.6 * brace + .3 * flesh + blade, .03 * brace,
                        .55 * Math.sin(y * .314) * over, .06 * Math.cos(y * .314) * over);
                // All other main sword actions share this forward pose.
                default -> new Pose(.95 * brace - 1.75 * flesh + blade,
                        -.1 * brace + .27 * flesh, .06 * brace - .08 * delivery, .06 * flesh);
            };
        } else {
            Choreography.Script c = Choreography.of(attack);
            double weight = c.weight();
            double brace = Math.min(1, Choreography.coil(ticksSinceStart, t)) * w;
            double hang = Choreography.hang(ticksSinceStart, t) * w;

            double commit = Choreography.bodyCommit(c, y) * w;
            // tilt is the difference between commit channels 0 and 1, and it feeds only the roll.
            double tilt = (Choreography.commit(c, 0, y) - Choreography.commit(c, 1, y)) * w;
            // Each row is {lift at brace, pitch at brace, lift at full commit, pitch at full
            // commit}. At commit 1, bodyLift equals weight * arc[2] regardless of brace.
            double[] arc = switch (c.body()) {
                case SLAM -> new double[]{.85, -.05, -2.1, .16};
                case LUNGE -> new double[]{-.55, -.065, .25, .165};
                case ARCH -> new double[]{-.95, .075, 1.4, -.14};
                case HEAVE -> new double[]{-1.2, .085, 1.7, -.12};
                case SPIN -> new double[]{-.45, -.035, .3, .055};
                default -> new double[]{-.2, -.02, .15, .03};
            };
            double bodyLift = weight * (arc[0] * brace + (arc[2] - arc[0] * brace) * commit);
            double bodyPitch = weight * (arc[1] * brace + (arc[3] - arc[1] * brace) * commit);

            // delivery counts ticks past rise plus hold. impact is non-zero only while delivery
            // lies between -hold and 4, and recoil starts once delivery is positive.
            double delivery = y - c.rise() - c.hold();
            double impact = delivery > -c.hold() && delivery < 4
                    ? 1 - MotionCurves.ease((delivery + c.hold()) / (c.hold() + 4)) : 0;
            double recoil = delivery > 0 ? MotionCurves.ring(delivery, 16, 12) : 0;
            bodyLift += .05 * MotionCurves.tremor(animationTime, 1.1, 1) * hang
                    + .06 * weight * impact * Math.sin(animationTime * 4.7) - .18 * weight * arc[2] * recoil * w;
            bodyPitch += .012 * weight * impact * Math.sin(animationTime * 5.1) - .03 * weight * arc[3] * recoil * w;
            // Only SPIN bodies after windup turn; the turn's closing ramp starts at y = active -
            // 14.
            double turn = c.body() == Choreography.Body.SPIN && y > 0
                    ? .14 * weight * Math.sin(y * .09) * MotionCurves.ease(y / 14) * (1 - MotionCurves.ease((y - t.active() + 14) / 14)) : 0;
            pose = new Pose(bodyLift, bodyPitch, turn, .045 * weight * tilt + .012 * weight * impact * Math.sin(animationTime * 6.3 + 1));
        }
        // Slow recovery frames leave the shoulders dragging after the danger passes.
        double exhaustion = 0;
        // Only recoveries of 38 ticks or more drag. The effect ramps in over 14 ticks after the
        // active phase and fades over the last 10 ticks of total.
        if (t.recovery() >= 38) {
            double startAt = t.windup() + t.active();
            double through = ticksSinceStart - startAt;
            exhaustion = MotionCurves.ease(through / 14) * (1 - MotionCurves.ease((ticksSinceStart - (t.total() - 10)) / 10));
        }
        // Pitch is clamped to ±.19 after idle, attack and exhaustion are summed; lift, yaw and
        // roll are left unclamped.
        return new Pose(lift + pose.lift() - .9 * exhaustion + .12 * Math.sin(animationTime * .3) * exhaustion, Math.max(-.19, Math.min(.19, pitch + pose.pitch() + .07 * exhaustion)), yaw + pose.yaw(), roll + pose.roll());
    }
    private BodyMotion() {}
}
