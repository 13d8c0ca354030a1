/*
 * Geometry for ring-wave, circle and lance hazards. There are two ring-wave variants. The seeded
 * overloads derive each wave's start, speed and lane angle from a hash of the seed; the unseeded
 * overloads use fixed 40-tick spacing, DYSON_SPEED and a .65-radian step per wave. In both
 * variants a wave starts at radius - 2 and shrinks inward. It hits points within
 * DYSON_HALF_THICKNESS of its ring until it drops below SMASH_RADIUS / 3, and spares four
 * quarter-turn gaps around its lane angle.
 */
package com.dorrolia.scorchedarchitect.core;

/** Hit tests for Dyson shell waves, circles and lances. */
public final class HazardMath {
	private HazardMath() {}

	public static final double DYSON_HEIGHT = 6.0, DYSON_SPEED = .65, DYSON_HALF_THICKNESS = 1.6;
	public static final double GAP_HALF_ANGLE = Math.toRadians(32), SMASH_RADIUS = 6.0;
	public static final int WAVE_SPACING = 40, WAVE_COUNT = 3, DYSON_GAPS = 4;
	public static final double DYSON_GAP_STEP = Math.PI / 2;

	/**
	 * Mixes seed, wave and salt into a double in [0, 1) built from the top 53 bits; each salt
	 * gives a different draw for the same wave.
	 */
	private static double unit(long seed, int wave, int salt) {
		long x = seed + 0x9E3779B97F4A7C15L * (wave * 7L + salt + 1);
		x = (x ^ (x >>> 30)) * 0xBF58476D1CE4E5B9L; x = (x ^ (x >>> 27)) * 0x94D049BB133111EBL;
		return ((x ^ (x >>> 31)) >>> 11) * 0x1.0p-53;
	}
	public static double waveSpeed(long seed, int wave) { return .5 + .16 * unit(seed, wave, 2); }
	public static int waveStart(long seed, int wave) {
		// Wave 0 starts at tick 0; later waves start near wave * 40 with a seeded offset of -7 to
		// +6 ticks.
		return wave * WAVE_SPACING + (wave == 0 ? 0 : (int) (unit(seed, wave, 3) * 14) - 7);
	}
	/** Seeded lane angle of a wave around the aim angle. */
	public static double waveAngle(double centerAngle, int wave, long seed) {
		// A seeded base rotation of up to π, plus a per-wave step of .75 to 1.0 radians whose sign
		// is fixed by the seed.
		double direction = unit(seed, 0, 4) < .5 ? -1 : 1;
		return centerAngle + unit(seed, 0, 0) * Math.PI
				+ direction * wave * (.75 + .25 * unit(seed, wave, 1));
	}
	public static double waveRadius(double arenaRadius, double activeAge, int wave, long seed) {
		double age = activeAge - waveStart(seed, wave);
		// -1 marks a wave that has not started. Because -1 is below SMASH_RADIUS / 3, dysonHit
		// reports no hit.
		return age < 0 ? -1 : arenaRadius - 2 - age * waveSpeed(seed, wave);
	}
	public static int dysonActiveTicks(double arenaRadius, long seed) {
		if (!Double.isFinite(arenaRadius) || arenaRadius < 4 || arenaRadius > 128)
			throw new IllegalArgumentException("Invalid radius");
		// At least 160 ticks, extended so every wave can shrink from radius - 2 to zero, plus 3
		// ticks. For example, radius 42, speed .5 and start 0 give 83, so 160 holds.
		int expiry = 160;
		for (int wave = 0; wave < WAVE_COUNT; wave++) expiry = Math.max(expiry,
				waveStart(seed, wave) + (int) Math.ceil((arenaRadius - 2) / waveSpeed(seed, wave)) + 3);
		return expiry;
	}

	public static boolean dysonHit(double x, double z, double radius, double age, int wave,
			double aimAngle, long seed) {
		double current = waveRadius(radius, age, wave, seed);
		return current >= SMASH_RADIUS / 3
				&& Math.abs(Math.hypot(x, z) - current) <= DYSON_HALF_THICKNESS
				&& !safeGap(x, z, waveAngle(aimAngle, wave, seed));
	}

	public static int dysonActiveTicks(double arenaRadius) {
		if (!Double.isFinite(arenaRadius) || arenaRadius < 4 || arenaRadius > 128)
			throw new IllegalArgumentException("Invalid Dyson arena radius");
		// The unseeded duration is at least 160 ticks. For example, radius 100 gives 80 + ceil(96
		// / .65) + 2 = 230.
		return Math.max(WAVE_COUNT * WAVE_SPACING + 40,
				80 + (int) Math.ceil((arenaRadius - 4) / DYSON_SPEED) + 2);
	}

	/** Signed principal angle in [-pi, pi]. */
	public static double wrap(double radians) { return Math.atan2(Math.sin(radians), Math.cos(radians)); }
	public static boolean safeGap(double x, double z, double pulseAngle) {
		double angle = Math.atan2(z, x);
		// The 1e-9 pad lets a point lying exactly on the gap edge count as inside the gap.
		return dysonGap(angle, pulseAngle, GAP_HALF_ANGLE + 1.0e-9);
	}
	/** True when the angle lies within halfAngle of one of the four quarter-turn gaps. */
	public static boolean dysonGap(double angle, double pulseBase, double halfAngle) {
		for (int gap = 0; gap < DYSON_GAPS; gap++)
			if (Math.abs(wrap(angle - pulseBase - gap * DYSON_GAP_STEP)) < halfAngle) return true;
		return false;
	}

	/** Radius of a pulse; negative means that pulse is not yet in flight. */
	public static double waveRadius(double strikeRadius, double activeAge, int wave) {
		// Unseeded waves launch every 40 ticks.
		double age = activeAge - wave * WAVE_SPACING;
		return age < 0 ? -1 : strikeRadius - 2 - age * DYSON_SPEED;
	}

	public static double waveAngle(double aimAngle, int wave) { return aimAngle + wave * .65; }

	public static boolean dysonHit(double dx, double dz, double strikeRadius, double activeAge,
			int wave, double aimAngle) {
		double radius = waveRadius(strikeRadius, activeAge, wave);
		if (radius < SMASH_RADIUS / 3) return false;
		return Math.abs(Math.hypot(dx, dz) - radius) <= DYSON_HALF_THICKNESS
				&& !safeGap(dx, dz, waveAngle(aimAngle, wave));
	}

	public static boolean circleHit(double dx, double dz, double radius) {
		return dx * dx + dz * dz <= radius * radius;
	}

	/** A finite rectangle in the attack's local forward-right frame. */
	public static boolean lanceHit(double dx, double dz, double yaw, double length, double width) {
		// Projects the offset onto yaw's (cos, sin) forward axis and its perpendicular. The
		// rectangle starts at the origin, so points behind it never hit, and width applies on each
		// side.
		double forward = dx * Math.cos(yaw) + dz * Math.sin(yaw);
		double right = -dx * Math.sin(yaw) + dz * Math.cos(yaw);
		return forward >= 0 && forward <= length && Math.abs(right) <= width;
	}
}
