package com.dorrolia.scorchedarchitect.core;

/** Limb choreography for the palm strike. */
public final class PalmStrike {
	public static final int MODE = 6;
	public static final int WINDUP = 32;
	public static final int IMPACT = 38;
	public static final int HOLD_END = 78;
	public static final int DURATION = 100;

	private PalmStrike() {
	}

	/**
	 * Parent-local strike position. The two signs choose opposing lateral rails:
	 * wind up above the target, drop onto it, hold, then return to rest.
	 */
	public static CinematicMath.Point position(int limb, double age, CinematicMath.Point target) {
		// The rail x of ±8 and height 15.375 are the same values offset() subtracts, so they must
		// change together.
		CinematicMath.Point rail = new CinematicMath.Point(limb % 2 == 0 ? 8.0 : -8.0, 15.375, 0.0);
		CinematicMath.Point hover = target.add(0.0, 8.0, 0.0);
		if (age < WINDUP) {
			return MotionCurves.arc(rail, rail.add(limb % 2 == 0 ? 1.2 : -1.2, 2.0, 1.0),
				hover.add(0.0, 1.0, -2.0), hover, age / WINDUP);
		}
		if (age < IMPACT) {
			double t = (age - WINDUP) / (IMPACT - WINDUP);
			// Cubing t makes the 6-tick drop accelerate into impact.
			return MotionCurves.linear(hover, target, t * t * t);
		}
		// The palm stays on the target from tick 38 until tick 78.
		if (age < HOLD_END) return target;
		return MotionCurves.arc(target, target.add(0.0, 4.0, 0.0),
			rail.add(0.0, 1.0, 2.0), rail, (age - HOLD_END) / (DURATION - HOLD_END));
	}

	/**
	 * Returns the displacement from the limb's rest point on its rail.
	 */
	public static PartPose.Offset offset(int limb, double age, CinematicMath.Point target) {
		CinematicMath.Point point = position(limb, age, target);
		return new PartPose.Offset(
			point.x() - (limb % 2 == 0 ? 8 : -8),
			point.y() - 15.375,
			point.z()
		);
	}

	/**
	 * Hand orientation blended in during the windup and back to the rest pose
	 * after the hold.
	 */
	public static HandArticulation.Rotation rotation(int limb, double age) {
		double active = CinematicMath.smooth(age / WINDUP)
			* (1.0 - CinematicMath.smooth((age - HOLD_END) / (DURATION - HOLD_END)));
		return HandArticulation.blend(HandArticulation.rest(limb),
			new HandArticulation.Rotation(-Math.PI / 2.0, Math.PI, 0.0), active);
	}
}
