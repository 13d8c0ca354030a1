/*
 * Computes, as functions of an animation age in ticks, where the four chains binding the hands
 * sit, how hard they pull, and where their pieces go after each breaks. Each hand has a fixed
 * break tick, and strain ramps tension up to it and releases it afterwards; link sag, hand pull
 * and clench all read strain. Links hang between a fixed anchor and the moving wrist and freeze at
 * the break. Pieces then fly to two orbiting rings driven by a separate clock, while debris
 * follows its own ballistic path.
 */
package com.dorrolia.scorchedarchitect.core;

/**
 * Chains binding the four hands, and the fragments that fly off them into
 * orbit once each chain breaks.
 */
public final class ThroneChains {
	public static final int PIECES = 18;
	public static final int LINKS = 10;
	/**
	 * Break tick per hand, indexed 0 to 3: chain 2 breaks first at 172, then chain 3 at 210, chain
	 * 0 at 242 and chain 1 at 270.
	 */
	private static final int[] BREAKS = {242, 270, 172, 210};
	public static final int CLEAR_TICK = 314;

	private ThroneChains() { }

	/**
	 * floorMod wraps any index into 0 to 3, so hand 5 reads 270 and hand -1 reads 210.
	 */
	public static int breakTick(int hand) { return BREAKS[Math.floorMod(hand, 4)]; }

	public static double strain(int hand, double age) {
		int end = breakTick(hand);
		// t counts from 30 ticks before the break, so the test tug's ease arguments span t 0 to 16
		// and the committed pull's span t 14 to 30, ending exactly at the break; the last factor's
		// argument then spans the 22 ticks after it.
		double t = age - (end - 30.0);
		double test = 0.30 * MotionCurves.ease(t / 7.0)
				* (1.0 - MotionCurves.ease((t - 9.0) / 7.0));
		double committed = MotionCurves.ease((t - 14.0) / 16.0);
		return (test + committed) * (1.0 - MotionCurves.ease((age - end) / 22.0));
	}

	public static CinematicMath.Point pull(int hand, double age) {
		double s = hand % 2 == 0 ? 1 : -1;
		double q = strain(hand, age);
		// Hand 1 takes the default; each case scales a fixed direction by strain, so pull falls
		// back to zero with it.
		return switch (hand) {
			case 0 -> new CinematicMath.Point(-1.45 * q, 0.65 * q, 1.8 * q);
			case 2 -> new CinematicMath.Point(-0.55 * q, 1.9 * q, 1.15 * q);
			case 3 -> new CinematicMath.Point(-0.25 * q, -0.45 * q, 0.45 * q);
			default -> new CinematicMath.Point(0.85 * q, -2.0 * q, 1.6 * q);
		};
	}

	/** How far the left lower arm has moved over to help with chain 3. */
	public static double assistance(double age) {
		// The first ease argument runs 0 to 1 over ticks 178 to 201, the second over 219 to 258.
		return MotionCurves.ease((age - 178.0) / 23.0)
				* (1.0 - MotionCurves.ease((age - 219.0) / 39.0));
	}
	/** Point on chain 3 that the assisting hand grips; it drifts off after the break. */
	public static CinematicMath.Point assistContact(double age) {
		double follow = MotionCurves.ease((age - breakTick(3)) / 10.0);
		// Link 7 is sampled no later than tick 210, then displaced along (2, 1, 2) by follow,
		// whose argument spans the ten ticks after the break.
		return link(3, 7, Math.min(age, breakTick(3)))
				.add(2.0 * follow, follow, 2.0 * follow);
	}
	/**
	 * Offset from the unassisted left lower palm to the grip on chain 3,
	 * with an extra arc while the hand travels.
	 */
	public static CinematicMath.Point assist(double age) {
		PartPose.Offset left = ThroneMath.unassistedHand(Part.LEFT_LOWER, age);
		PartPose.Offset leftBase = PartPose.base(Part.LEFT_LOWER);
		CinematicMath.Point palm = new CinematicMath.Point(
				leftBase.x() + left.x(), 8.25 + left.y(), leftBase.z() + left.z());
		CinematicMath.Point chain = assistContact(age);
		HandArticulation.Rotation grip =
				HandArticulation.captureFacing(2, chain);
		CinematicMath.Point cavity = RigTransforms.toWorldVector(
				RigTransforms.rotate(GripContact.CAVITY, grip));
		// Subtracting the rotated cavity puts the grip cavity, not the palm origin, on the chain.
		CinematicMath.Point target =
				chain.add(-cavity.x(), -cavity.y(), -cavity.z());
		double q = assistance(age);
		// arc is 0 at q 0 and 1 and peaks at q 0.5, lifting the hand 1.5 in y and 5 in z there.
		double arc = Math.sin(q * Math.PI);
		return new CinematicMath.Point(
				(target.x() - palm.x()) * q,
				(target.y() - palm.y()) * q + 1.5 * arc,
				(target.z() - palm.z()) * q + 5.0 * arc);
	}
	public static double clench(int hand, double age) {
		double q = 0.92 * strain(hand, age);
		// Hand 2 also has its own clench window, with ease arguments over ticks 195 to 204 and 213
		// to 223, and keeps the larger value.
		return hand == 2 ? Math.max(q, 0.90
				* MotionCurves.ease((age - 195.0) / 9.0)
				* (1.0 - MotionCurves.ease((age - 213.0) / 10.0))) : q;
	}

	public static CinematicMath.Point anchor(int hand) {
		// Odd hands mirror x; hands 0 and 1 anchor higher and further back than 2 and 3.
		double s = hand % 2 == 0 ? 1 : -1;
		return hand < 2 ? new CinematicMath.Point(s * 11.7, 19.1, -11.0)
				: new CinematicMath.Point(s * 11.2, 13.8, -5.4);
	}

	public static CinematicMath.Point wrist(int hand, double age) {
		// Depends on Part's declaration order: hand n maps to the constant at n + 1.
		Part part = Part.values()[hand + 1];
		PartPose.Offset base = PartPose.base(part);
		PartPose.Offset off = ThroneMath.hand(part, age);
		return new CinematicMath.Point(base.x() + off.x(),
				(hand < 2 ? 15.375 : 8.25) + off.y() + 0.65,
				base.z() + off.z());
	}

	public static CinematicMath.Point link(int hand, int link, double age) {
		// Links freeze in place once the chain has broken.
		age = Math.min(age, breakTick(hand));
		// u puts each link at its midpoint along the span, e.g. link 0 at 0.05 and link 9 at 0.95.
		double u = (link + 0.5) / LINKS;
		CinematicMath.Point a = anchor(hand), b = wrist(hand, age);
		// 4u(1-u) is 1 at mid-span; sag drops from 1.35 to about 0.20 at strain 1.
		double sag = 1.35 * (1.0 - 0.85 * strain(hand, age));
		CinematicMath.Point bound = new CinematicMath.Point(
				a.x() + (b.x() - a.x()) * u,
				a.y() + (b.y() - a.y()) * u - 4.0 * u * (1.0 - u) * sag,
				a.z() + (b.z() - a.z()) * u);
		// Chain 3 bows away from its straight line ahead of the break.
		if (hand == 3) {
			// sin(u pi) keeps both ends pinned while the middle bows; the ease argument spans
			// ticks 198 to 210.
			double peel = MotionCurves.ease((age - 198.0) / 12.0)
					* Math.sin(u * Math.PI);
			bound = bound.add(3.2 * peel, 1.8 * peel, 2.0 * peel);
		}
		return bound;
	}

	/** Fades the chain out between 24 and 44 ticks after it breaks. */
	public static double chainScale(int hand, double age) {
		return 1.0 - CinematicMath.smooth((age - breakTick(hand) - 24.0) / 20.0);
	}

	public static CinematicMath.Point rotation(int hand, int link, double age) {
		// Neighbour indices are clamped, so link 0 uses links 0 and 1; pitch and roll come from
		// that chord and yaw stays 0.
		CinematicMath.Point a = link(hand, Math.max(0, link - 1), age);
		CinematicMath.Point b = link(hand, Math.min(LINKS - 1, link + 1), age);
		double dx = b.x() - a.x(), dy = b.y() - a.y(), dz = b.z() - a.z();
		return new CinematicMath.Point(Math.atan2(-dz, Math.hypot(dx, dy)),
				0.0, Math.atan2(dx, dy));
	}

	public static int handForPiece(int piece) { return Math.floorMod(piece, 4); }
	/**
	 * Pieces 0 to 3 sit on link 1, 4 to 7 on link 3, up to 16 and 17 on link 9.
	 */
	public static int linkForPiece(int piece) { return 1 + (piece / 4) * 2; }
	public static int pieceForLink(int hand, int link) {
		// Only odd links carry pieces; hand 2 at link 9 gives 18, out of range, so it returns -1.
		int piece = ((link - 1) / 2) * 4 + hand;
		return link % 2 == 1 && piece < PIECES ? piece : -1;
	}

	public static CinematicMath.Point debris(int hand, int link, double age) {
		if (age <= breakTick(hand)) return link(hand, link, age);
		// t stops at 44, the end of chainScale's fade window; link 0 of hand 0 then has risen 6.16
		// and fallen 32.91, a net drop of about 26.8.
		double t = Math.min(44.0, age - breakTick(hand));
		double s = hand % 2 == 0 ? 1.0 : -1.0;
		CinematicMath.Point from = link(hand, link, breakTick(hand));
		double vx = s * (0.055 + 0.018 * link) + 0.09 * Math.sin(link * 2.4 + hand);
		double vy = 0.14 + 0.035 * (link % 3);
		double vz = -0.10 - 0.035 * (link % 4);
		return from.add(vx * t, vy * t - 0.017 * t * t, vz * t);
	}

	public static CinematicMath.Point debrisRotation(int hand, int link, double age) {
		CinematicMath.Point r = rotation(hand, link, age);
		// Clamped to 0 before the break, so tumble adds nothing until then.
		double t = Math.min(44.0, Math.max(0.0, age - breakTick(hand)));
		return r.add((0.035 + 0.009 * (link % 3)) * t,
				(link % 2 == 0 ? 1 : -1) * 0.07 * t,
				(hand % 2 == 0 ? 1 : -1) * (0.04 + 0.012 * (link % 4)) * t);
	}

	public static CinematicMath.Point fragmentRotation(int piece, double age) {
		CinematicMath.Point r = rotation(handForPiece(piece), linkForPiece(piece), age);
		HandArticulation.Rotation result = RigTransforms.slerp(
				new HandArticulation.Rotation(r.x(), r.y(), r.z()),
				new HandArticulation.Rotation(0.0, 0.0, 0.0), flight(piece, age));
		return new CinematicMath.Point(result.pitch(), result.yaw(), result.roll());
	}

	public static CinematicMath.Point orbitSpin(int piece, double clock) {
		// Pieces 12 to 17 reuse indices 0 to 5 with the inner flag; inner z spin is mirrored,
		// outer z spin is scaled by 0.61.
		double spin = OrbitalMotion.rock(piece < 12 ? piece : piece - 12, clock, piece >= 12).spin();
		return new CinematicMath.Point(spin, 0.0, piece < 12 ? spin * 0.61 : -spin);
	}

	public static CinematicMath.Point fragmentSpin(int piece, double age, double clock) {
		double q = flight(piece, age);
		if (q == 0) return new CinematicMath.Point(0, 0, 0);
		CinematicMath.Point current = orbitSpin(piece, clock);
		if (q == 1) return current;
		CinematicMath.Point end = orbitSpin(piece,
				clock + breakTick(handForPiece(piece)) + 52.0 - age);
		return new CinematicMath.Point(
				(Math.atan2(Math.sin(end.x()), Math.cos(end.x()))
						+ current.x() - end.x()) * q,
				0.0,
				(Math.atan2(Math.sin(end.z()), Math.cos(end.z()))
						+ current.z() - end.z()) * q);
	}

	/** Two stable rings: twelve outer shards and six smaller inner shards. */
	public static CinematicMath.Point eyeOrbit(int piece, double clock, double bodyY) {
		boolean small = piece >= 12;
		int i = small ? piece - 12 : piece;
		// Outer shards are 30 degrees apart and inner ones 60; neighbours alternate direction,
		// outer at 0.011 and inner at 0.008 per clock tick.
		double a = i * Math.PI * 2.0 / (small ? 6 : 12)
				+ (i % 2 == 0 ? 1 : -1) * clock * (small ? 0.008 : 0.011);
		// The ternary binds before +, so outer radii cycle 2.40, 2.70, 3.00 while inner ones stay
		// 3.55.
		double r = small ? 3.55 : 2.40 + i % 3 * 0.30;
		return new CinematicMath.Point(Math.cos(a) * r,
				18.625 + bodyY + Math.sin(a * (small ? 2 : 1) + i) * 1.55,
				Math.sin(a) * r * 0.76);
	}

	public static double flight(int piece, double age) {
		return CinematicMath.smooth((age - breakTick(handForPiece(piece))) / 52.0);
	}

	public static CinematicMath.Point fragment(int piece, double age, double clock) {
		int hand = handForPiece(piece);
		int link = linkForPiece(piece);
		if (age <= breakTick(hand)) return link(hand, link, age);
		CinematicMath.Point from = link(hand, link, breakTick(hand));
		double q = flight(piece, age);
		double arc = Math.sin(q * Math.PI);
		double t = age - breakTick(hand);
		// kick peaks at t 9, where t e^(-t/9) is about 3.31, and is damped further by 1 - q.
		double kick = t * Math.exp(-t / 9.0) * (1.0 - q);
		CinematicMath.Point to = eyeOrbit(piece, clock, ThroneMath.bodyY(age));
		return new CinematicMath.Point(
				from.x() + (to.x() - from.x()) * q + (hand % 2 == 0 ? -0.12 : 0.12) * kick,
				from.y() + (to.y() - from.y()) * q + arc * 5.0 + 0.16 * kick,
				from.z() + (to.z() - from.z()) * q + 0.22 * kick);
	}
}
