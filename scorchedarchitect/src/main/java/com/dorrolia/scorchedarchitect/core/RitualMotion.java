package com.dorrolia.scorchedarchitect.core;

/**
 * Body pose and camera for the item rituals, the ground arrival and the two ways home. Angles are
 * HumanoidModel xRot/yRot/zRot in radians (a negative arm pitch raises the arm forward, a
 * positive body or head pitch leans or looks down); rootY lowers the whole body in blocks.
 */
public final class RitualMotion {
	/** Scorched climax: the item is pressed into the ground and the descent pose is settled. */
	public static final int SCORCHED_CLIMAX = 88;
	/** Handheld climax: the lit system is held highest. */
	public static final int HANDHELD_CLIMAX = 57;
	/** Seal climax: the seal is thrust forward and set. */
	public static final int SEAL_CLIMAX = 86;

	/**
	 * The bearer arm holds the item and the support arm steadies it; yaw turns each arm inward
	 * and spread swings both out to the sides (mirrored by the caller for a left-hand bearer).
	 */
	public record Pose(double rootY, double body, double head, double bearer, double support,
			double bearerYaw, double supportYaw, double spread, double leftLeg, double rightLeg) {}

	private static final Pose STILL = new Pose(0, 0, 0, 0, 0, 0, 0, 0, 0, 0);

	private RitualMotion() {}

	/** The pose at {@code age} ticks into the scene; kinds without a ritual stand still. */
	public static Pose pose(CinematicKind kind, double age) {
		if (kind == null) return STILL;
		// A slow breath keeps held poses alive; about one cycle every 70 ticks.
		double breath = 0.025 * Math.sin(age * 0.09);
		return switch (kind) {
			case RITUAL_HANDHELD -> handheld(age, breath);
			case RITUAL_SCORCHED -> scorched(age, breath);
			case RITUAL_SEAL -> seal(age, breath);
			case GROUND_ARRIVAL -> arrival(age, breath);
			case JOURNAL_HOME -> journal(age, breath);
			case RIFT_HOME -> rift(age, breath);
			default -> STILL;
		};
	}

	/** Lifts the system from the chest to overhead by the climax at 57, holds, then lowers it by 120. */
	private static Pose handheld(double age, double breath) {
		double present = MotionCurves.ease(age / 20.0);
		double raise = MotionCurves.ease((age - 18.0) / (HANDHELD_CLIMAX - 18.0));
		double lower = MotionCurves.ease((age - 96.0) / 24.0);
		double flare = MotionCurves.recoil(age - HANDHELD_CLIMAX, 3.0, 14.0);
		double up = raise * (1 - lower);
		return new Pose(0,
				-0.06 * up + breath * 0.5,
				-0.55 * up + 0.1 * present * (1 - up) - 0.08 * flare,
				-0.9 * present * (1 - up) - 2.75 * up - 0.15 * flare,
				-0.7 * present * (1 - up) - 0.35 * up,
				-0.35 * present * (1 - up),
				0.45 * present * (1 - up) + 0.2 * up,
				0.05 + 0.12 * up + 0.08 * flare,
				0, 0);
	}

	/**
	 * Raises the scorched system, then kneels and drives it into the ground: the descent settles by
	 * the climax at 88 and is held through the fade (123 to 140).
	 */
	private static Pose scorched(double age, double breath) {
		double present = MotionCurves.ease(age / 20.0);
		double raise = MotionCurves.ease((age - 14.0) / 30.0) * (1 - MotionCurves.ease((age - 50.0) / 24.0));
		double kneel = MotionCurves.ease((age - 50.0) / (SCORCHED_CLIMAX - 50.0));
		double impact = MotionCurves.recoil(age - SCORCHED_CLIMAX, 2.0, 16.0);
		return new Pose(-0.42 * kneel,
				0.45 * kneel + 0.12 * impact + breath * 0.5,
				-0.5 * raise + 0.38 * kneel + 0.1 * impact,
				-0.85 * present * (1 - raise) * (1 - kneel) - 2.6 * raise - 0.7 * kneel * (1 - raise),
				-0.65 * present * (1 - raise) * (1 - kneel) - 0.45 * raise - 0.55 * kneel,
				-0.3 * present * (1 - raise),
				0.35 * present * (1 - kneel) + 0.15 * kneel,
				0.05 + 0.1 * raise + 0.06 * impact,
				-1.2 * kneel,
				0.35 * kneel);
	}

	/** Holds the seal out in both hands and thrusts it forward at the climax, 86. */
	private static Pose seal(double age, double breath) {
		double present = MotionCurves.ease(age / 24.0);
		double draw = MotionCurves.ease((age - 40.0) / (SEAL_CLIMAX - 8.0 - 40.0));
		double thrust = MotionCurves.strike(age - (SEAL_CLIMAX - 4.0), 4.0, 14.0, 20.0);
		double lean = present * (1 - draw) * 0.04 - 0.08 * draw + 0.16 * thrust;
		return new Pose(-0.08 * thrust,
				lean + breath * 0.5,
				0.22 * present - 0.12 * draw + 0.05 * thrust,
				-1.0 * present - 0.35 * draw - 0.2 * thrust,
				-0.95 * present - 0.3 * draw - 0.2 * thrust,
				-0.42 * present + 0.12 * draw,
				0.42 * present - 0.12 * draw,
				0.04 + 0.1 * thrust,
				0.1 * thrust, -0.18 * thrust);
	}

	/**
	 * Wakes on the ground: crouched with the head down until 88, pushes up and raises the head by
	 * 118, steps at 154, stands and looks about by 177, and is upright by 220.
	 */
	private static Pose arrival(double age, double breath) {
		double rise = MotionCurves.ease((age - 88.0) / 30.0);
		double stand = MotionCurves.ease((age - 118.0) / 36.0);
		double step = MotionCurves.recoil(age - 150.0, 5.0, 12.0);
		double look = MotionCurves.ease((age - 160.0) / 17.0) * (1 - MotionCurves.ease((age - 190.0) / 30.0));
		double crouch = 1 - stand;
		double stir = MotionCurves.recoil(age - 18.0, 4.0, 14.0) + MotionCurves.recoil(age - 99.0, 4.0, 14.0);
		return new Pose(-0.55 * crouch,
				0.75 * crouch * (1 - 0.4 * rise) + 0.08 * stir + breath,
				0.7 * (1 - rise) + 0.1 * crouch - 0.25 * look,
				-0.9 * crouch + 0.15 * stir,
				-0.75 * crouch * (1 - rise) - 0.2 * crouch + 0.1 * stir,
				0.1 * crouch,
				-0.1 * crouch,
				0.12 * crouch + 0.06 * look,
				-1.1 * crouch + 0.35 * step,
				0.45 * crouch - 0.3 * step);
	}

	/**
	 * Reads the journal held open at chest height (opening 10 to 32), looks up to the door that
	 * opens ahead from 46, and steps toward it for the last 30 ticks of the 110.
	 */
	private static Pose journal(double age, double breath) {
		double hold = MotionCurves.ease(age / 12.0);
		double read = MotionCurves.ease((age - 10.0) / 22.0) * (1 - MotionCurves.ease((age - 50.0) / 20.0));
		double walk = MotionCurves.ease((age - 80.0) / 10.0);
		double stride = Math.sin(age * 0.45) * 0.5 * walk;
		return new Pose(0,
				0.04 * hold + 0.06 * read + breath * 0.5,
				0.45 * read - 0.08 * (1 - read) * hold,
				-0.95 * hold + 0.08 * read,
				-0.9 * hold + 0.08 * read,
				-0.32 * hold,
				0.32 * hold,
				0.02,
				stride, -stride);
	}

	/** Walks toward the rift over the 90 ticks, reaching for it with the bearer arm from 50. */
	private static Pose rift(double age, double breath) {
		double walk = MotionCurves.ease(age / 10.0) * (1 - MotionCurves.ease((age - 74.0) / 12.0));
		double stride = Math.sin(age * 0.5) * 0.55 * walk;
		double reach = MotionCurves.ease((age - 50.0) / 20.0);
		return new Pose(0,
				0.08 * walk + breath * 0.5,
				-0.12 * reach,
				-stride * (1 - reach) - 1.45 * reach,
				stride * 0.8,
				-0.1 * reach,
				0,
				0.05,
				stride, -stride);
	}

	/**
	 * The scene camera, relative to the actor's feet with +z in front of it. The item rituals close
	 * in for their climax; the arrival starts overhead and comes down to the actor as they rise;
	 * the ways home look over the shoulder toward the door or rift ahead. Other kinds use the
	 * handheld shot.
	 */
	public static CameraShots.Shot camera(CinematicKind kind, double t) {
		if (kind == CinematicKind.JOURNAL_HOME) {
			return CameraSpline.sample(t,
					key(0, 0.9, 2.1, -1.2, 0, 1.0, 0.6, 64),
					key(46, 1.2, 2.0, -1.8, 0, 1.4, 1.8, 66),
					key(110, 0.8, 1.8, -1.0, 0, 1.5, 1.8, 62));
		}
		if (kind == CinematicKind.RIFT_HOME) {
			return CameraSpline.sample(t,
					key(0, 1.6, 2.0, -3.2, 0, 1.3, 4.0, 68),
					key(90, 1.0, 1.8, -2.4, 0, 1.4, 4.0, 62));
		}
		if (kind == CinematicKind.RITUAL_SCORCHED) {
			return CameraSpline.sample(t,
					key(0, 3.5, 2.4, 5.5, 0, 1.2, 0, 70),
					key(64, 2.6, 1.8, 4.2, 0, 0.9, 0, 64),
					key(SCORCHED_CLIMAX, 2.2, 1.2, 3.4, 0, 0.5, 0, 60),
					key(114, 3.0, 3.5, 4.5, 0, 0.3, 0, 68),
					key(140, 3.2, 5.0, 5.0, 0, 0, 0, 72));
		}
		if (kind == CinematicKind.RITUAL_SEAL) {
			return CameraSpline.sample(t,
					key(0, -3.0, 2.0, 4.5, 0, 1.3, 0, 68),
					key(60, -2.2, 1.7, 3.2, 0, 1.3, 0, 62),
					key(SEAL_CLIMAX, -1.8, 1.5, 2.6, 0, 1.35, 0.6, 58),
					key(120, -3.2, 2.4, 4.8, 0, 1.2, 0, 70));
		}
		if (kind == CinematicKind.GROUND_ARRIVAL) {
			return CameraSpline.sample(t,
					key(0, 0.5, 9.0, 2.0, 0, 0, 0, 70),
					key(88, 2.0, 3.0, 4.0, 0, 0.6, 0, 62),
					key(118, 2.5, 2.0, 4.5, 0, 1.2, 0, 60),
					key(177, 3.5, 2.2, 5.5, 0, 1.5, 0, 66),
					key(220, 4.0, 2.4, 6.0, 0, 1.6, 0, 70));
		}
		return CameraSpline.sample(t,
				key(0, 3.0, 2.2, 5.0, 0, 1.4, 0, 70),
				key(HANDHELD_CLIMAX, 2.0, 1.2, 3.6, 0, 2.2, 0, 62),
				key(120, 3.5, 2.5, 5.5, 0, 1.6, 0, 70));
	}

	private static CameraSpline.Key key(double t, double x, double y, double z,
			double lx, double ly, double lz, double fov) {
		return new CameraSpline.Key(t, new CinematicMath.Point(x, y, z),
				new CinematicMath.Point(lx, ly, lz), fov, 0);
	}
}
