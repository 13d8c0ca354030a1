package com.dorrolia.scorchedarchitect.core;

/**
 * The rage meter's arithmetic, the counterpart to {@link PostureMath}. Rage is a fraction 0..1;
 * gains and drains from damage are measured against the posture max, so a fight's scale never
 * changes how fast the meter moves.
 */
public final class RageMath {
	public static final int ENRAGE_TICKS = 240;
	public static final int GRACE_TICKS = 60;
	/** Base build-up per tick while actors are present: a full bar in 90 seconds. */
	public static final double BASE_GAIN = 1.0D / 1800.0D;
	/** Passive time before standing out of reach starts to add rage. */
	public static final int PASSIVE_DELAY = 40;
	/** Extra gain per tick once passivity has fully ramped: a full bar in about 12 seconds. */
	public static final double PASSIVE_GAIN = 1.0D / 240.0D;
	public static final int PASSIVE_RAMP = 60;
	/** Melee drain per posture max of accepted damage, in an opening and against a guard. */
	public static final double OPENING_DRAIN = 1.5D;
	public static final double GUARDED_DRAIN = 0.6D;
	/** Ranged chip gain per posture max of accepted damage. */
	public static final double RANGED_GAIN = 0.35D;

	private RageMath() {
	}

	/** Clamps to [0, 1]; NaN reads as 0. */
	public static double clamp(double rage) {
		return rage > 0.0D ? Math.min(1.0D, rage) : 0.0D;
	}

	/**
	 * Stages 0 to 3 are active; the meter is frozen in phase 5 (stage 4) and outside combat, the
	 * same rule as {@link PostureMath#active}.
	 */
	public static boolean active(int stage) {
		return PostureMath.active(stage);
	}

	/**
	 * Melee drain: accepted damage over the posture max, 1.5 times that in an opening and 0.6
	 * times against a guard. NaN, infinite, zero or negative damage drains nothing.
	 */
	public static double meleeDrain(double accepted, double postureMax, boolean opening) {
		if (!Double.isFinite(accepted) || accepted <= 0.0D) return 0.0D;
		return accepted / Math.max(1.0E-6D, postureMax) * (opening ? OPENING_DRAIN : GUARDED_DRAIN);
	}

	/** Ranged chip adds 0.35 of accepted damage over the posture max. */
	public static double rangedGain(double accepted, double postureMax) {
		if (!Double.isFinite(accepted) || accepted <= 0.0D) return 0.0D;
		return accepted / Math.max(1.0E-6D, postureMax) * RANGED_GAIN;
	}

	/**
	 * Whether keeping away during this attack counts as passivity. Between attacks it does; during
	 * skill checks, Fire Storm, the inversion and fracture trials and the grabs, players are meant
	 * to keep their distance or are held, so it does not.
	 */
	public static boolean passivityCounts(Attack attack) {
		if (attack == null || attack == Attack.NONE) return true;
		return !exempt(attack) && attack != Attack.INVERSION_PROTOCOL && attack != Attack.FRACTURE_TRIAL
				&& !SkillCheckMath.grounded(attack);
	}

	public static double baseGain() {
		return BASE_GAIN;
	}

	/**
	 * Extra gain per tick of unbroken passivity: nothing for the first 40 ticks, then easing up to
	 * PASSIVE_GAIN over the next 60.
	 */
	public static double passiveGain(int passiveTicks) {
		if (passiveTicks <= PASSIVE_DELAY) return 0.0D;
		return PASSIVE_GAIN * MotionCurves.ease((passiveTicks - PASSIVE_DELAY) / (double) PASSIVE_RAMP);
	}

	/** The fraction of the 240-tick enrage still to run, 1 at its start and 0 from its end. */
	public static double remaining(long enrageAge) {
		return clamp(1.0D - Math.max(0L, enrageAge) / (double) ENRAGE_TICKS);
	}

	/** Horizontal reach: within {@code reach} on the ground plane, edge included. */
	public static boolean inReach(double dx, double dz, double reach) {
		return dx * dx + dz * dz <= reach * reach;
	}

	/**
	 * Whether the enraged 1.25x mechanic damage applies. It never touches grabs, skill checks or
	 * Fire Storm.
	 */
	public static boolean affectsDamage(Attack attack) {
		return attack != null && attack != Attack.NONE && !exempt(attack);
	}

	/**
	 * Whether the enraged lance and pillar barrage may run beside this attack: between attacks and
	 * beside ordinary attacks, but never over grabs, skill checks, Fire Storm or the inversion.
	 */
	public static boolean barrageDuring(Attack attack) {
		return attack == null || attack == Attack.NONE
				|| (!exempt(attack) && attack != Attack.INVERSION_PROTOCOL && !attack.cinematic());
	}

	/**
	 * Visual heat of an enrage: snaps in over the first 8 ticks and cools over the last 30, so it
	 * is 0 again when the enrage ends at 240.
	 */
	public static double heat(double enrageAge) {
		if (enrageAge < 0.0D || enrageAge >= ENRAGE_TICKS) return 0.0D;
		return MotionCurves.snap(enrageAge / 8.0D)
				* (1.0D - MotionCurves.ease((enrageAge - (ENRAGE_TICKS - 30)) / 30.0D));
	}

	/** Grabs, skill checks and Fire Storm, which rage never changes. */
	private static boolean exempt(Attack attack) {
		return attack == Attack.GRAVITIC_GRASP || attack == Attack.HAND_CRUSH || attack == Attack.DUAL_SMASH
				|| attack == Attack.HORIZON_SNARE || SkillCheckMath.exclusive(attack)
				|| attack == Attack.FIRE_STORM;
	}
}
