/*
 * Computes per-hand position offsets and finger grip weights for the two attacks that attack()
 * accepts, timed by how many ticks have passed since the attack's windup ended. hand() eases each
 * hand from a rest point to a brace point during the windup and holds the brace until STRAIN. From
 * STRAIN it follows the rubble mass position from RubbleMotion until THROW, then settles from the
 * release velocity. Points pass between authored and world space through RigScale, and the result
 * is returned as an offset from rest rather than an absolute point. clench and splay supply
 * matching grip weights, and opening() reports the brace hold.
 */
package com.dorrolia.scorchedarchitect.core;

/** Keeps both authored-space arms on one chronological ground-rend grasp. */
public final class GroundRendMotion {
	private GroundRendMotion() {}
	/**
	 * Tick marks counted from the end of the windup: the brace is held until STRAIN, and the mass
	 * is released at THROW.
	 */
	public static final int STRAIN = 40, THROW = 70;

	public static boolean attack(Attack attack) {
		return attack == Attack.TERRAIN_RUPTURE || attack == Attack.PILLAR_HURL;
	}
	public static CinematicMath.Point source() { return new CinematicMath.Point(0, -.30, 8); }

	public static PartPose.Offset hand(int hand, double age, Attack.Timing timing) {
		// Short overload using the default source, a target 26 units along z, and a 24-tick
		// flight.
		return hand(hand, age, timing, source(), new CinematicMath.Point(0, 0, 26), 24);
	}

	public static PartPose.Offset hand(int hand, double age, Attack.Timing timing,
			CinematicMath.Point source,
			CinematicMath.Point target, int flight) {
		// Hand h reads the base pose of Part.values()[h + 1]. Hands 0 and 1 use rest y 15.375,
		// hands 2 and 3 use 8.25, and even hands take the positive side.
		PartPose.Offset base = PartPose.base(Part.values()[hand + 1]);
		double restY = hand < 2 ? 15.375 : 8.25;
		double side = hand % 2 == 0 ? 1 : -1;
		CinematicMath.Point rest = new CinematicMath.Point(base.x(), restY, base.z());
		CinematicMath.Point brace = new CinematicMath.Point(side * (hand < 2 ? 5.2 : 4.6),
				hand < 2 ? 2.4 : 1.5, hand < 2 ? 6.7 : 10);
		// Shifts the brace by the given source's distance from the default source(), so a moved
		// source moves the grasp with it; with the default source the shift is zero.
		brace = brace.add(source.x() - source().x(), source.y() - source().y(),
				source.z() - source().z());
		double telegraph = age - timing.windup();
		CinematicMath.Point authored;
		// Before the windup ends, age / windup runs from 0 to 1 as the hand moves from rest to
		// brace. For example, age 15 of a 30-tick windup gives a mix input of .5.
		if (telegraph < 0) authored = MotionCurves.mix(rest, brace, age / timing.windup());
		else if (telegraph < STRAIN) authored = brace;
		else {
			// The held time is capped at THROW, so after release the brace stays displaced by the
			// mass's last held position, and settle starts from there.
			CinematicMath.Point mass = RigScale.authored(RubbleMotion.heldPosition(
					RigScale.world(source), RigScale.world(target),
					Math.min(telegraph, THROW), flight));
			authored = brace.add(mass.x() - source.x(), mass.y() - source.y(), mass.z() - source.z());
			if (telegraph >= THROW) {
				CinematicMath.Point velocity = RigScale.authored(RubbleMotion.releaseVelocity(
						RigScale.world(source), RigScale.world(target), flight));
				// settle receives the release position, the release velocity, a zero point, rest,
				// the ticks since THROW and 36.
				authored = MotionCurves.settle(authored, velocity, new CinematicMath.Point(0, 0, 0), rest,
						telegraph - THROW, 36);
			}
		}
		// Returned as a delta from rest, so a hand sitting at rest yields a zero offset.
		return new PartPose.Offset(authored.x() - rest.x(), authored.y() - rest.y(),
				authored.z() - rest.z());
	}

	public static double clench(int hand, double age, Attack.Timing timing) {
		double peak = hand < 2 ? .67 : .78;
		double telegraph = age - timing.windup();
		// The first ease input goes from 0 to 1 over the 12 ticks before the windup ends; the
		// second starts 2 ticks before THROW and spans 7 ticks. Hands 0 and 1 peak at .67, hands 2
		// and 3 at .78.
		return peak * MotionCurves.ease((age - timing.windup() + 12) / 12)
				* (1 - MotionCurves.ease((telegraph - THROW + 2) / 7));
	}
	/**
	 * Fingers spread wide as the hand reaches for the ground over the windup, close into the grip
	 * with clench, and fan open again when the mass is thrown at THROW, relaxing over 20 ticks.
	 */
	public static double splay(int hand, double age, Attack.Timing timing) {
		double telegraph = age - timing.windup();
		double reach = MotionCurves.ease(age / Math.max(1, timing.windup()))
				* (1 - MotionCurves.ease((telegraph + 12) / 12));
		double release = MotionCurves.ease((telegraph - THROW + 2) / 7)
				* (1 - MotionCurves.ease((telegraph - THROW - 8) / 20));
		return (hand < 2 ? .55 : .45) * reach + .7 * release;
	}
	/**
	 * True only during the brace hold, from the end of the windup until STRAIN ticks later.
	 */
	public static boolean opening(double age, Attack.Timing timing) {
		double telegraph = age - timing.windup();
		return telegraph >= 0 && telegraph < STRAIN;
	}
}
