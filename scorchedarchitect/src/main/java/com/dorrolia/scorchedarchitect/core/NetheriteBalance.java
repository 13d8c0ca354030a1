package com.dorrolia.scorchedarchitect.core;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/** Netherite encounter tuning. */
public final class NetheriteBalance {
	private static final float RAW_MECHANIC_SOURCE_MITIGATION_RATIO = 0.36F;
	public static final float TANK_HIT_CAP = 12.0F;

	private NetheriteBalance() {
	}

	public static EncounterRules rules() {
		return new EncounterRules(600.0, 120.0, 40.0, 0.35, 2, true);
	}

	/** Raw damage for a mechanic whose graded target lies between the light and heavy fractions. */
	public static float mechanicDamage(double health, double severity, float diamondFloor) {
		return Math.max(diamondFloor, rawMechanicDamage(MechanicDamage.target(
			health, severity, MechanicDamage.LIGHT_FRACTION, MechanicDamage.HEAVY_FRACTION)));
	}

	/** Converts an intended mechanic target to raw attacker damage. */
	public static float rawMechanicDamage(float netheriteTankTarget) {
		// The target is divided by the 0.36 ratio, so a target of 9 becomes 25 raw damage.
		return netheriteTankTarget / RAW_MECHANIC_SOURCE_MITIGATION_RATIO;
	}

	public static int sentinelHealth(int role) {
		return role == 3 ? 60 : role == 0 ? 24 : 20;
	}

	/** Lengthens windups, fixes the tithe duration and enforces a minimum non-zero recovery. */
	public static Attack.Timing timing(Attack attack, Attack.Timing base) {
		if (attack == Attack.NONE || attack == Attack.FIRE_STORM) {
			return base;
		}
		// The windup grows by 15%, rounded up. A recovery of zero stays zero; any other is raised
		// to at least 56.
		return new Attack.Timing((int)Math.ceil(base.windup() * 1.15),
			attack == Attack.CINDER_TITHE ? ObjectivePlacement.titheTicks(1, true) : base.active(),
			base.recovery() == 0 ? 0 : Math.max(56, base.recovery()));
	}

	/**
	 * Five points on a circle around the given position; the center is pulled
	 * inward so the circle stays inside the arena.
	 */
	public static List<CinematicMath.Point> tithe(double x, double z, double radius, long seed) {
		Random random = new Random(seed);
		double clusterRadius = 9.0 + random.nextDouble() * 2.0;
		// This keeps the whole ring plus a 5-block margin inside the arena radius, and it is never
		// negative.
		double limit = Math.max(0.0, radius - clusterRadius - 5.0);
		double distance = Math.hypot(x, z);
		// A position beyond the limit is scaled back along its own direction onto the limit
		// circle.
		double centerX = distance > limit ? x * limit / distance : x;
		double centerZ = distance > limit ? z * limit / distance : z;
		// When the center is pulled in, the first point faces the original position; otherwise the
		// start angle is random but fixed by the seed.
		double start = distance > limit ? Math.atan2(z - centerZ, x - centerX) : random.nextDouble() * Math.PI * 2.0;
		ArrayList<CinematicMath.Point> points = new ArrayList<>();
		for (int i = 0; i < 5; ++i) {
			// The five points are 72 degrees apart, all at height 1.1.
			double angle = start + i * Math.PI * 2.0 / 5.0;
			points.add(new CinematicMath.Point(centerX + Math.cos(angle) * clusterRadius, 1.1, centerZ + Math.sin(angle) * clusterRadius));
		}
		return List.copyOf(points);
	}
}
