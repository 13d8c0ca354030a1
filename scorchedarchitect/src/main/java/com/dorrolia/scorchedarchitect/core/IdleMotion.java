/*
 * Builds idle motion by summing sines, giving separate offsets for each hand and a sway for the
 * body. Both speed up and grow in amplitude as phase rises from 0 to 4. weight scales the idle
 * down when an attack starts and back up near its end.
 */
package com.dorrolia.scorchedarchitect.core;

/** Articulated idle restlessness. */
public final class IdleMotion {
	private IdleMotion() {
	}

	/** Independently phased offsets for each hand. */
	public static PartPose.Offset hand(int hand, double clock, int phase) {
		// Even and odd hands are mirrored on x, and hand*1.7 shifts each hand's phase so the hands
		// never move in step.
		double side = hand % 2 == 0 ? 1.0 : -1.0;
		// Phase is clamped to 0..4, so the gain runs from 1.0 to 1.88 and the time speedup from
		// 1.0 to 1.72.
		double gain = 1.0 + 0.22 * Math.max(0, Math.min(4, phase));
		double offsetPhase = hand * 1.7;
		double time = clock * (1.0 + 0.18 * Math.max(0, Math.min(4, phase)));
		double x = side * (0.30 * Math.sin(time * 0.021 + offsetPhase)
				+ 0.08 * Math.sin(time * 0.047 + offsetPhase * 0.4));
		double y = 0.55 * Math.sin(time * 0.017 + offsetPhase * 1.3)
				+ (hand < 2 ? 0.18 : 0.10) * Math.sin(time * 0.041 + offsetPhase);
		double z = 0.28 * Math.sin(time * 0.013 + offsetPhase * 0.7)
				+ 0.07 * Math.sin(time * 0.033 + offsetPhase * 1.1);
		return new PartPose.Offset(x * gain, y * gain, z * gain);
	}

	public static double weight(Attack attack, double age, Attack.Timing timing) {
		// With no attack, a non-positive total or a negative age, the idle plays at full weight.
		if (attack == Attack.NONE || timing.total() <= 0 || age < 0.0) {
			return 1.0;
		}
		// Release eases out over half the windup, with a floor of 1, and settle eases back in over
		// the last max(10, recovery/2) of the total. For example, with recovery 30 and total 80,
		// settle starts at age 65.
		double release = 1.0 - MotionCurves.ease(age / Math.max(1.0, timing.windup() * 0.5));
		double settleDuration = Math.max(10.0, timing.recovery() * 0.5);
		double settle = MotionCurves.ease((age - (timing.total() - settleDuration)) / settleDuration);
		return Math.max(0.0, Math.min(1.0, release + settle));
	}

	/** Slow whole-body sway and counter-motion. */
	public static BodyMotion.Pose body(double clock, int phase) {
		// The body uses stronger factors than the hands: at phase 4 it runs 1.88 times faster with
		// double the gain.
		double time = clock * (1.0 + 0.22 * Math.max(0, Math.min(4, phase)));
		double gain = 1.0 + 0.25 * Math.max(0, Math.min(4, phase));
		double breath = Math.sin(time * 0.025);
		return new BodyMotion.Pose(
				0.14 * breath * gain + 0.04 * Math.sin(time * 0.009),
				0.012 * Math.sin(time * 0.025 + 0.45) + 0.012 * Math.sin(time * 0.0071),
				0.028 * Math.sin(time * 0.011) * gain,
				0.018 * Math.sin(time * 0.009 + 1.0) * gain);
	}
}
