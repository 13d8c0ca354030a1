/*
 * Produces the Euler rotation of each hand for the current phase and attack. pose() checks its
 * cases in a fixed order: dormant, intro unfolding, instability, ground rend, sword cuts, crush
 * capture, and finally a per-attack cast pose. Most branches blend from the hand's rest rotation
 * with an eased weight through RigTransforms.slerp. Hand parity gives the side sign, and hand < 2
 * separates hands 0 and 1 from hands 2 and 3.
 */
package com.dorrolia.scorchedarchitect.core;

/** Euler poses for each hand across phases and attacks. */
public final class HandArticulation {
	private HandArticulation() {}
	public record Rotation(double pitch, double yaw, double roll) {
		public boolean finite() { return Double.isFinite(pitch) && Double.isFinite(yaw) && Double.isFinite(roll); }
	}
	public static Rotation blend(Rotation from, Rotation to, double t) {
		return RigTransforms.slerp(from, to, MotionCurves.ease(t));
	}

	public static Rotation rest(int hand) {
		double side = hand % 2 == 0 ? 1 : -1;
		return hand < 2 ? new Rotation(-1.02, Math.PI + side * .2, side * .1)
				: new Rotation(-.82, Math.PI + side * .25, side * .12);
	}
	public static Rotation dormant(int hand) { return new Rotation(-Math.PI / 2, Math.PI, 0); }
	public static Rotation capture(int hand) {
		double side = hand % 2 == 0 ? 1 : -1;
		return new Rotation(Math.PI / 2, 0, side * Math.PI / 2);
	}
	/**
	 * Turns the capture pose about yaw so that the hand's forward bearing (0 for even hands, π for
	 * odd) points at the contact's x-z bearing. A null or non-finite contact returns the plain
	 * capture pose.
	 */
	public static Rotation captureFacing(int hand, CinematicMath.Point contact) {
		if (contact == null || !contact.finite()) return capture(hand);
		double side = hand % 2 == 0 ? 1 : -1;
		// A contact within .01 of the vertical axis takes the hand's own forward bearing, giving
		// zero turn.
		double bearing = Math.hypot(contact.x(), contact.z()) < .01
				? (side > 0 ? 0 : Math.PI) : Math.atan2(contact.z(), contact.x());
		double handForward = side > 0 ? 0 : Math.PI;
		double turn = bearing - handForward;
		return RigTransforms.compose(new Rotation(0, turn, 0), capture(hand));
	}

	public static Rotation pose(int hand, Phase phase, Attack attack, double globalAge, double attackAge,
			Attack.Timing timing, boolean ration, boolean unstable) {
		return pose(hand, phase, attack, globalAge, attackAge, timing, ration, unstable, SwordFlow.NONE);
	}

	/** As above, with the sword combo flow that carries the blade between linked cuts. */
	public static Rotation pose(int hand, Phase phase, Attack attack, double globalAge, double attackAge,
			Attack.Timing timing, boolean ration, boolean unstable, SwordFlow flow) {
		// wave drives the idle sway. Its rate is 1.8 times the base at stage 4, and otherwise 1 +
		// .1 per stage, with negative stages treated as 0.
		double side = hand % 2 == 0 ? 1 : -1, wave = globalAge * .026 * (phase.stage() == 4 ? 1.8 : 1 + Math.max(0, phase.stage()) * .1);
		Rotation base = rest(hand);
		// DORMANT returns before any other check, so unstable and attacks have no effect here.
		if (phase == Phase.DORMANT) return dormant(hand);
		if (phase == Phase.INTRO) {
			// The intro unfolds from the dormant pose to rest as handRelease grows. Each hand then
			// bends by its own chain-strain weights, and hand 2 also turns toward the assist
			// contact by the assistance weight.
			double unfold = ThroneMath.handRelease(globalAge);
			base = blend(dormant(hand), base, unfold);
			double strain = ThroneChains.strain(hand, globalAge);
			base = switch (hand) {
				case 0 -> new Rotation(base.pitch() + .16 * strain, base.yaw() + .65 * strain, base.roll() + .5 * strain);
				case 1 -> new Rotation(base.pitch() - .48 * strain, base.yaw() - .08 * strain, base.roll() - .16 * strain);
				default -> new Rotation(base.pitch() + .20 * strain, base.yaw() + side * .12 * strain, base.roll() + side * .20 * strain);
			};
			if (hand == 2) base = RigTransforms.slerp(base, captureFacing(hand, ThroneChains.assistContact(globalAge)), ThroneChains.assistance(globalAge));
			// An unstable intro hand falls through, with its strained pose as the base of the
			// instability blend.
			if (!unstable) return base;
		}
		// The instability pose reaches full weight after about 24 ticks of global age and takes
		// precedence over every attack.
		if (unstable) return blend(base, new Rotation(-.24, -side * .42, side * 1.25), CinematicMath.smooth(globalAge / 24));
		if (GroundRendMotion.attack(attack)) {
			// Rises over the windup and fades over 30 ticks starting 80 ticks after the windup
			// ends.
			return blend(base, new Rotation(-Math.PI / 2, Math.PI, side * .18),
					MotionCurves.ease(attackAge / timing.windup())
							* (1 - MotionCurves.ease((attackAge - timing.windup() - 80) / 30)));
		}
		// Sword attacks drive only hands 0 and 1 through SwordMotion; hands 2 and 3 fall through
		// to the poses below.
		if (SwordAction.main(attack) && hand < 2)
			return SwordMotion.rotation(hand, attackAge, timing, false, SwordAction.forHand(attack, hand), flow);
		boolean crush = (attack == Attack.DUAL_SMASH || attack == Attack.HAND_CRUSH) && hand >= 2;
		double commit = attack == Attack.NONE ? 0 : CinematicMath.smooth(attackAge / Math.max(1, timing.windup()));
		// commit fades over the recovery after windup + active. With no recovery it starts fading
		// 10 ticks before active ends and takes 10 ticks. For example, windup 20, active 30 and
		// recovery 15 give a fade from tick 50 to tick 65.
		commit *= 1 - CinematicMath.smooth((attackAge - (timing.recovery() > 0 ? timing.windup() + timing.active() : timing.windup() + timing.active() - 10)) / Math.max(10, timing.recovery()));
		if (crush) return blend(base, capture(hand), commit);
		// default covers every attack not listed, adding a slight pitch sway from wave.
		Rotation cast = switch (attack) {
			case DYSON_SHELL -> new Rotation(-.72, -side * .45, side * 1.22);
			case STARFALL, TERRAIN_RUPTURE, PILLAR_HURL -> new Rotation(-1.1, -side * .42, side * 1.08);
			case SEARING_LANCE, ECLIPSE_LANCE, ASHEN_VOLLEY, HELLFIRE_SALVO -> new Rotation(-.36, -side * .14, side * .82);
			case FURNACE_PURGE, SEISMIC_RING, FRACTURE_TRIAL -> new Rotation(-1.38, Math.PI, side * .22);
			case WORLD_BREAKER, EXTINCTION_SPIRAL -> new Rotation(-.85, -side * .62, side * 1.35);
			case RUNE_RECKONING, INVERSION_PROTOCOL, STILLNESS_EDICT, EMBER_EDICT -> new Rotation(-.48, -side * .70, side * .68);
			case ECLIPSE_LOCK -> new Rotation(-.15, -side * .16, side * .20);
			case GRAVITIC_GRASP, HORIZON_SNARE -> new Rotation(-.14, -side * .34, side * 1.12);
			case RIFT_CROSS, CINDER_SPIRAL -> new Rotation(-.52, -side * .65, side * 1.02);
			case CATACLYSM_DASH -> new Rotation(-.8, Math.PI, side * .22);
			default -> new Rotation(-.30 + .04 * Math.sin(wave), -side * .30, side * .9);
		};
		// ration replaces the per-attack cast pose, and the AttackPerformance wrist gesture is
		// then added to each angle.
		if (ration) cast = new Rotation(-.42, -side * .25, side * .96);
		Rotation gesture = AttackPerformance.wrist(hand, attack, attackAge, timing);
		cast = new Rotation(cast.pitch() + gesture.pitch(), cast.yaw() + gesture.yaw(), cast.roll() + gesture.roll());
		if (ration || attack != Attack.NONE) return blend(base, cast, commit);
		// With no attack and no ration, the hand idles near rest with a small sine sway that is
		// phase-shifted by the hand index.
		return new Rotation(base.pitch() + .035 * Math.sin(wave + hand), base.yaw() + .035 * Math.sin(wave * .73 + hand), base.roll() + .025 * Math.cos(wave + hand));
	}
}
