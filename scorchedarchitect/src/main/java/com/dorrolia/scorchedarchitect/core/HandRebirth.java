/*
 * Builds the timing curves for a hand that reassembles over DURATION units of age. Fragments fly
 * from origin to home and shrink, while the hand itself grows with overshoot and flashes. Every
 * curve is driven by the same age value.
 */
package com.dorrolia.scorchedarchitect.core;

/** Staged return of a sundered hand. */
public final class HandRebirth {
	public static final int DURATION = 60;

	private HandRebirth() {
	}

	public static double assembly(double age) {
		// Assembly starts at age 30 and runs for 24, so it ends at 54, which is where the seal
		// pulse in scale starts.
		return MotionCurves.ease((age - 30.0) / 24.0);
	}

	public static double scale(double age) {
		double ratio = assembly(age);
		if (ratio <= 0.0) {
			return 0.0;
		}
		if (ratio >= 1.0) {
			double seal = MotionCurves.ease((age - 54.0) / 8.0);
			return 1.0 + 0.10 * Math.sin(Math.PI * seal) * (1.0 - seal);
		}
		// The sine term overshoots by up to 18% at mid-assembly: at a ratio of 0.5 the scale is
		// 0.59.
		return ratio * (1.0 + 0.18 * Math.sin(Math.PI * ratio));
	}

	public static double flash(double age) {
		return MotionCurves.ease((age - 26.0) / 8.0) * (1.0 - MotionCurves.ease((age - 44.0) / 16.0));
	}

	public static double fragmentScale(double age) {
		return 1.0 - MotionCurves.ease((age - 36.0) / 18.0);
	}

	public static CinematicMath.Point fragment(CinematicMath.Point origin, CinematicMath.Point home,
			int index, double age) {
		// Each index starts 0.55 later. The sine arc lifts a fragment by up to 3 and swings it
		// sideways by up to 2.2, and it falls to zero again when the ratio reaches 1, so the
		// fragment lands on home.
		double ratio = MotionCurves.ease((age - index * 0.55) / 48.0);
		double theta = index * 2.3999632297 + age * 0.13;
		double arc = Math.sin(Math.PI * ratio) * 2.2;
		return new CinematicMath.Point(
				origin.x() + (home.x() - origin.x()) * ratio + Math.cos(theta) * arc,
				origin.y() + (home.y() - origin.y()) * ratio + Math.sin(Math.PI * ratio) * 3.0,
				origin.z() + (home.z() - origin.z()) * ratio + Math.sin(theta) * arc);
	}
}
