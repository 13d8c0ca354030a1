/*
 * Scores how threatened a ground point is by an attack, from 0 up to 1, and turns that score into
 * a small per-point lift. intensity returns 0 for unsupported attacks, non-finite input, a radius
 * outside 1 to 128, or a point beyond radius + 2. RIFT_CROSS is scored through RiftSequence. Other
 * attacks are scored by sampling danger at five future ticks.
 */
package com.dorrolia.scorchedarchitect.core;

/** Supplemental ground vocabulary. */
public final class GroundThreat {
	private GroundThreat() {}
	public static boolean supports(Attack attack) { return SafeZoneMath.supported(attack) || attack == Attack.FRACTURE_TRIAL; }

	public static double intensity(Attack attack, double x, double z, double radius, double age, double yaw, long seed) {
		if (!supports(attack) || !Double.isFinite(x + z + radius + age + yaw)
				|| radius < 1 || radius > 128 || Math.hypot(x, z) > radius + 2) return 0;
		if (attack == Attack.RIFT_CROSS) {
			if (age > 135) return 0;
			return RiftSequence.hit(x, z, RiftSequence.angle(yaw, RiftSequence.shownBeat(age)), radius)
					? (RiftSequence.until(age) > 0 ? .72 : 1) : 0;
		}
		double start = Math.max(0, age);
		boolean dangerous = false;
		// Samples start, start + 2, up to start + 8, with start clamped to 0, so a point counts as
		// dangerous if the hazard reaches it within 8 ticks.
		for (int tick = 0; tick <= 8; tick += 2) {
			double future = start + tick;
			if (attack == Attack.FRACTURE_TRIAL) dangerous |= Math.abs(Math.hypot(x, z) - AscensionRules.pulseRadius(future)) < 2.65;
			else dangerous |= SafeZoneMath.danger(attack, x, z, radius, future, yaw, seed, .65);
		}
		if (!dangerous) return 0;
		// Before age 0 the score ramps from .35 toward .80 as smooth(1 + age / 48) covers the last
		// 48 ticks; from age 0 on it is .95.
		return age < 0 ? .35 + .45 * CinematicMath.smooth(1 + age / 48) : .95;
	}

	public static double lift(double x, double z, double age, double intensity) {
		// Intensity is clamped to [0, 1], and the lift ranges from .025 to .12 times that
		// intensity because the squared sine stays between 0 and 1.
		return Math.max(0, Math.min(1, intensity))
				* (.025 + .095 * Math.pow(Math.sin(age * 13 + x * 2.31 + z * 1.37), 2));
	}
}
