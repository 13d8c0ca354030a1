/*
 * Static math for a posture meter: its cap grows with limb health, damage cap and the number of
 * staggers, hits add to it, it drains after a quiet spell, and collapse gives a weight over a
 * 110-tick stagger.
 */
package com.dorrolia.scorchedarchitect.core;

public final class PostureMath {
	public static final int STAGGER_TICKS = 110;
	public static final int RECOVER_TICKS = 24;
	public static final int DECAY_DELAY = 60;
	public static final double STAGGER_DAMAGE = 1.5D;
	public static final double DECAY_PER_TICK = 0.005D;
	public static final double ESCALATION = 0.25D;
	public static final double LIMB_FRACTION = 1.5D;
	public static final double CAP_SECONDS = 12.0D;
	public static final double GUARDED_MELEE = 0.35D;
	public static final double RANGED = 0.1D;
	public static final int LAST_STAGE = 4;
	public static final double SWORD_HAND = 1.25D;

	private PostureMath() {
	}

	public static boolean active(int stage) {
		return stage >= 0 && stage < 4;
	}

	public static double max(double limbHealth, double damageCap, int staggers) {
		// Takes the smaller of 1.5 times limb health and 12 times the damage cap, each floored at
		// 1e-6. For example, limb 20 and cap 5 give 30, and two staggers raise that by 50% to 45.
		double base = Math.min(Math.max(1.0E-6D, limbHealth) * LIMB_FRACTION, Math.max(1.0E-6D, damageCap) * CAP_SECONDS);
		return base * (1.0D + ESCALATION * Math.max(0, staggers));
	}

	public static double gain(double accepted, boolean melee, boolean opening) {
		return gain(accepted, melee, opening, false);
	}

	/**
	 * Gain with the sword-hand multiplier, applied on top of the melee or ranged
	 * rate rather than instead of it.
	 */
	public static double gain(double accepted, boolean melee, boolean opening,
			boolean swordHand) {
		if (!Double.isFinite(accepted) || accepted <= 0.0D)
			return 0.0D;
		// Guarded melee counts 35% of the damage and ranged counts 10%. For example, 10 guarded
		// melee damage with the sword hand gives 3.5 × 1.25 = 4.375.
		double base = melee
				? accepted * (opening ? 1.0D : GUARDED_MELEE)
				: accepted * RANGED;
		return swordHand ? base * SWORD_HAND : base;
	}

	public static double decay(double posture, double max, double sinceHit) {
		// The negated test also sends NaN to zero.
		if (!(posture > 0.0D))
			return 0.0D;
		if (sinceHit < DECAY_DELAY)
			return posture;
		// Drains 0.5% of max each tick, never below zero.
		return Math.max(0.0D, posture - max * DECAY_PER_TICK);
	}

	public static double fraction(double posture, double max) {
		return max <= 0.0D ? 0.0D : Math.max(0.0D, Math.min(1.0D, posture / max));
	}

	public static double collapse(double age) {
		if (age < 0.0D || age >= (double) STAGGER_TICKS)
			return 0.0D;
		// The rise term uses age over six ticks. The fall term's argument is 0 at age 86 and
		// reaches 1 at age 110.
		double in = MotionCurves.snap(age / 6.0D);
		double out = 1.0D - MotionCurves.ease((age - (double) (STAGGER_TICKS - RECOVER_TICKS)) / RECOVER_TICKS);
		return in * out;
	}
}
