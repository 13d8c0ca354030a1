package com.dorrolia.scorchedarchitect.core;

import java.util.ArrayList;
import java.util.List;

/**
 * Per-stage pacing values for the boss's escalation, stages 0 through
 * {@link #LAST_STAGE}. Out-of-range stages are clamped.
 */
public final class PressureRamp {
	public static final int LAST_STAGE = 4;

	private PressureRamp() {
	}

	/**
	 * Negative stages read as 0 and stages past 4 read as 4, so every lookup has a defined value.
	 */
	private static int clamp(int stage) {
		return Math.max(0, Math.min(LAST_STAGE, stage));
	}

	// ── Attack spacing ────────────────────────────────────────────────────────

	/** Tell speed-up as a fraction of base windup (0.24 at stage 4). */
	public static double tellSpeed(int stage) {
		return switch (clamp(stage)) {
			case 2 -> 0.08D;
			case 3 -> 0.16D;
			case 4 -> 0.24D;
			default -> 0.0D;
		};
	}

	/** Multiplier applied to recovery lengths. */
	public static double recoveryScale(int stage) {
		return switch (clamp(stage)) {
			case 2 -> 0.94D;
			case 3, 4 -> 0.87D;
			default -> 1.0D;
		};
	}

	/**
	 * Minimum ready-checks between phases: the higher the stage, the less the
	 * boss rests between them.
	 */
	public static int restAfter(int stage) {
		return switch (clamp(stage)) {
			case 2 -> 3;
			case 3 -> 2;
			case 4 -> 1;
			default -> 4;
		};
	}

	/** Phases may chain 1-3 links; stage-scaled, never past 3. */
	public static int maxLinks(int stage) {
		int s = clamp(stage);
		return s <= 0 ? 1 : (s >= LAST_STAGE ? 3 : 2);
	}

	/** Tell scale for linked attacks; shorter at the higher stages. */
	public static double linkTellScale(int stage) {
		return switch (clamp(stage)) {
			case 3 -> 0.92D;
			case 4 -> 0.85D;
			default -> 1.0D;
		};
	}

	// ── Fight levels ──────────────────────────────────────────────────────────

	/** True only at the last stage. */
	public static boolean presses(int stage) {
		return clamp(stage) >= LAST_STAGE;
	}

	/** Counter cadence; 0 stays 0, higher stages shorten it down to 2. */
	public static int counterCadence(int base, int stage) {
		return base <= 0 ? 0 : switch (clamp(stage)) {
			case 3 -> Math.max(2, base - 1);
			case 4 -> 2;
			default -> base;
		};
	}

	/** Ticks between minor reinforcements. */
	public static int reinforcementInterval(int stage) {
		return switch (clamp(stage)) {
			case 2 -> 400;
			case 3 -> 350;
			default -> 440;
		};
	}

	/** Ticks between ground-pressure attacks. */
	public static int groundPressureInterval(int stage) {
		return switch (clamp(stage)) {
			case 2 -> 100;
			case 3 -> 88;
			case 4 -> 72;
			default -> 110;
		};
	}

	// ── Accompanying attacks and lanes ───────────────────────────────────────

	public static Attack accompaniment(Attack primary, int stage) {
		// Only CINDER_SPIRAL from stage 3 and EXTINCTION_SPIRAL at stage 4 have an accompaniment.
		int s = clamp(stage);
		if (s >= 3 && primary == Attack.CINDER_SPIRAL)
			return Attack.ASHEN_VOLLEY;
		if (s >= 4 && primary == Attack.EXTINCTION_SPIRAL)
			return Attack.ECLIPSE_LANCE;
		return Attack.NONE;
	}

	public static final Attack[] LANE_POOL = {
			Attack.ECLIPSE_LANCE, Attack.STARFALL, Attack.ASHEN_VOLLEY, Attack.CINDER_SPIRAL, Attack.HELLFIRE_SALVO
	};
	public static final int LAST_STAGE_LANES = 3;

	/**
	 * Accompanying attack for a lane. Below the last stage only lane 0 is used;
	 * at the last stage up to three lanes are filled, starting with the
	 * accompaniment and then from LANE_POOL, skipping the primary and repeats.
	 */
	public static Attack lane(Attack primary, int stage, int index) {
		// Null, NONE or a negative index yields no lane.
		if (primary == null || primary == Attack.NONE || index < 0) return Attack.NONE;
		int s = clamp(stage);
		Attack first = EncounterPatterns.accompaniment(primary, s);
		// Below the last stage only lane 0 can hold an attack.
		if (s < LAST_STAGE) return index == 0 ? first : Attack.NONE;
		if (index >= LAST_STAGE_LANES) return Attack.NONE;
		List<Attack> chosen = new ArrayList<>(LAST_STAGE_LANES);
		if (first != Attack.NONE) chosen.add(first);
		// The walk starts at the primary's ordinal mod 5, so an ordinal of 7 starts at index 2.
		// With five pool entries and at most two excluded, the last stage always fills all three
		// lanes.
		for (int k = 0; chosen.size() < LAST_STAGE_LANES && k < LANE_POOL.length; k++) {
			Attack a = LANE_POOL[Math.floorMod(primary.ordinal() + k, LANE_POOL.length)];
			if (a != primary && !chosen.contains(a)) chosen.add(a);
		}
		return index < chosen.size() ? chosen.get(index) : Attack.NONE;
	}
}
