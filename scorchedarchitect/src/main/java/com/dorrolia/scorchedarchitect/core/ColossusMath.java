/*
 * Timing and geometry for a boss with three attacks: a leap that lands at a clamped point and then
 * spreads a ring pulse, two timed arm sweeps, and a collapse that pulls targets in at intervals.
 * Elapsed values share units with the tick constants, and leap timing counts from takeoff. Hit
 * tests take offsets from the attack centre and a feet height, and all of them reject heights
 * below -2.
 */
package com.dorrolia.scorchedarchitect.core;

public final class ColossusMath {
	private ColossusMath() {}

	public static final int LEAP_FLIGHT = 36;
	public static final double LEAP_PEAK = 26.0;
	public static final double LEAP_RADIUS = 9.0;
	public static final double LEAP_MIN = 8.0;
	public static final double LEAP_MARGIN = 8.0;
	public static final double LEAP_IMPACT_HEIGHT = 4.0;
	public static final int SWEEP_TICKS = 24;
	public static final int SWEEP_SECOND = 28;

	public static double leapProgress(double t) {
		return MotionCurves.ease(Math.max(0.0, Math.min(1.0, t / LEAP_FLIGHT)));
	}

	public static double leapHeight(double t) {
		double u = Math.max(0.0, Math.min(1.0, t / LEAP_FLIGHT));
		// Parabola that is zero at takeoff and landing and peaks at LEAP_PEAK (26) when u is 0.5,
		// which is at t = 18.
		return 4.0 * LEAP_PEAK * u * (1.0 - u);
	}

	public static CinematicMath.Point landing(double sx, double sz, double tx, double tz,
			double cx, double cz, double radius) {
		double dx = tx - sx, dz = tz - sz, d = Math.hypot(dx, dz);
		// A target closer than LEAP_MIN is pushed out along its own direction. If it sits on the
		// start, the direction toward the centre is used, and +x if the start is also the centre.
		if (d < LEAP_MIN) {
			if (d < 1.0E-6) { dx = cx - sx; dz = cz - sz; d = Math.hypot(dx, dz); if (d < 1.0E-6) { dx = 1; dz = 0; d = 1; } }
			dx *= LEAP_MIN / d; dz *= LEAP_MIN / d; tx = sx + dx; tz = sz + dz;
		}
		double rx = tx - cx, rz = tz - cz, r = Math.hypot(rx, rz);
		// Keeps the landing LEAP_MARGIN inside the arena, but at least 1 from the centre; a radius
		// of 30 gives a limit of 22.
		double limit = Math.max(1.0, radius - LEAP_MARGIN);
		if (r > limit) { tx = cx + rx * limit / r; tz = cz + rz * limit / r; }
		// Clamping can pull the point back within LEAP_MIN of the start, so the leap is redone
		// toward the centre and clamped again. In a small arena it can still end up shorter than
		// LEAP_MIN.
		if (Math.hypot(tx - sx, tz - sz) < LEAP_MIN - 1.0E-9) {
			double ux = cx - sx, uz = cz - sz, ud = Math.hypot(ux, uz);
			if (ud < 1.0E-6) { ux = 1; uz = 0; ud = 1; }
			tx = sx + ux / ud * LEAP_MIN; tz = sz + uz / ud * LEAP_MIN;
			rx = tx - cx; rz = tz - cz; r = Math.hypot(rx, rz);
			if (r > limit) { tx = cx + rx * limit / r; tz = cz + rz * limit / r; }
		}
		return new CinematicMath.Point(tx, 0, tz);
	}

	public static boolean leapImpact(double dx, double dz, double feetY) {
		return feetY >= -2.0 && feetY <= LEAP_IMPACT_HEIGHT && HazardMath.circleHit(dx, dz, LEAP_RADIUS);
	}

	public static boolean leapRing(double dx, double dz, double feetY, double elapsed, double arenaRadius) {
		// The ring pulse starts only at landing, with t measured from that moment.
		double t = elapsed - LEAP_FLIGHT;
		return t >= 0.0 && CombatMath.pulse(dx, dz, feetY, t, arenaRadius);
	}

	public static double leapRingRadius(double elapsed) {
		return CombatMath.pulseRadius(Math.max(0.0, elapsed - LEAP_FLIGHT));
	}

	public static final double SWEEP_ARC = Math.toRadians(100.0);
	public static final double SWEEP_INNER = 4.5;
	public static final double SWEEP_HALF_WIDTH = 2.6;
	public static final double SWEEP_HEIGHT = 1.15;
	public static final double SWEEP_REACH = 24.0;

	public static int sweep(double elapsed) {
		// The first sweep runs over 0..24 and the second over 28..52, both inclusive; the gap from
		// 24 to 28 returns -1.
		if (elapsed >= 0.0 && elapsed <= SWEEP_TICKS) return 0;
		if (elapsed >= SWEEP_SECOND && elapsed <= SWEEP_SECOND + SWEEP_TICKS) return 1;
		return -1;
	}

	public static double sweepProgress(int which, double elapsed) {
		double start = which == 0 ? 0.0 : SWEEP_SECOND;
		return MotionCurves.ease(Math.max(0.0, Math.min(1.0, (elapsed - start) / SWEEP_TICKS)));
	}

	public static double armAngle(double side, double progress) {
		// Swings from side*100° at progress 0 to -side*100° at progress 1, passing zero at the
		// midpoint.
		return side * (SWEEP_ARC - 2.0 * SWEEP_ARC * progress);
	}

	public static boolean sweepHit(double px, double pz, double feetY, double cx, double cz,
			double hx0, double hz0, double hx1, double hz1) {
		if (!(feetY >= -2.0 && feetY < SWEEP_HEIGHT)) return false;
		int n = 4;
		// Samples five hand positions along the swept chord. Each sample is tested as a capsule
		// from 7.1 out toward the hand, and samples closer than 7.6 are skipped.
		for (int i = 0; i <= n; i++) {
			double u = (double) i / n;
			double hx = hx0 + (hx1 - hx0) * u;
			double hz = hz0 + (hz1 - hz0) * u;
			double dx = hx - cx, dz = hz - cz, len = Math.hypot(dx, dz);
			// distance from the centre at which the arm segment begins
			double from = 7.1;
			if (len < from + 0.5) continue;
			double ax = cx + dx / len * from, az = cz + dz / len * from;
			if (CelestialHazards.segmentDistanceSquared(
					new CinematicMath.Point(px, 0, pz),
					new CinematicMath.Point(ax, 0, az),
					new CinematicMath.Point(hx, 0, hz)) <= SWEEP_HALF_WIDTH * SWEEP_HALF_WIDTH) return true;
		}
		return false;
	}

	public static final int COLLAPSE_PULL = 40;
	public static final int PULL_INTERVAL = 8;
	public static final double COLLAPSE_RADIUS = 13.0;
	public static final double PULL_RANGE = 34.0;
	public static final double PULL_IMPULSE = 0.5;
	public static final double COLLAPSE_HEIGHT = 6.0;

	public static boolean pullTick(double elapsed) {
		// With 40 ticks and an interval of 8, this fires at whole parts 0, 8, 16, 24 and 32.
		return elapsed >= 0.0 && elapsed < COLLAPSE_PULL && ((int) elapsed) % PULL_INTERVAL == 0;
	}

	public static double pull(double d) {
		// Returns zero within 2.5, beyond 34, or for NaN. The impulse is 0.5 from 13 outward, and
		// at d = 6.5 it is 0.5·0.8 = 0.4.
		if (!(d > 2.5) || d > PULL_RANGE) return 0.0;
		return PULL_IMPULSE * (0.6 + 0.4 * Math.min(1.0, d / COLLAPSE_RADIUS));
	}

	public static boolean collapseHit(double dx, double dz, double feetY) {
		return feetY >= -2.0 && feetY <= COLLAPSE_HEIGHT && HazardMath.circleHit(dx, dz, COLLAPSE_RADIUS);
	}

	public static double convergeRadius(double charge) {
		return PULL_RANGE + (COLLAPSE_RADIUS - PULL_RANGE) * MotionCurves.ease(charge);
	}

	public static double escapeDistance(double start, int windup) {
		// For windup 20 the result is start + 60·0.28 − 0.5·5 = start + 14.3.
		return start + (windup + COLLAPSE_PULL) * 0.28 - PULL_IMPULSE * Math.ceil(COLLAPSE_PULL / (double) PULL_INTERVAL);
	}
}
