package com.dorrolia.scorchedarchitect.core;

/** Walking approach and descent motion for the solar party. */
public final class SolarPartyMotion {
	public static final int WALK_TICKS = 64;

	private SolarPartyMotion() {}

	/**
	 * Continuous start/stop motion. Distance is integrated through a smooth velocity envelope
	 * that ramps up and down at both ends of the walk.
	 */
	public static double walkingProgress(double age) {
		// Ages outside 0..WALK_TICKS clamp, so progress runs 0 to 1.
		double t = Math.max(0, Math.min(WALK_TICKS, age));
		// The velocity is trapezoidal, with an area of total = 56. At t = 8 both branches give 64
		// / 896 = 4 / 56, so the curve is continuous.
		double ramp = 8, total = WALK_TICKS - ramp;
		if (t < ramp) return t * t / (2 * ramp * total);
		if (t > WALK_TICKS - ramp) {
			double remaining = WALK_TICKS - t;
			return 1 - remaining * remaining / (2 * ramp * total);
		}
		return (t - ramp / 2) / total;
	}

	/** Companion pose: a walking gait that settles into the ritual descent pose. */
	public static RitualMotion.Pose companion(double age, double gait, double speed) {
		RitualMotion.Pose descent = RitualMotion.pose(CinematicKind.RITUAL_SCORCHED, age);
		if (age >= 88)
			return descent;
		// The blend into the descent starts at WALK_TICKS and completes at 88, which is why age >=
		// 88 returns descent directly.
		double settle = MotionCurves.ease((age - WALK_TICKS) / 24.0);
		// Stride amplitude caps at 0.8, reached at speed 0.25.
		double stride = Math.cos(gait * 0.6662) * Math.min(0.8, speed * 3.2);
		RitualMotion.Pose walking = new RitualMotion.Pose(0, 0.03, 0,
			stride * 0.65, -stride * 0.65, 0, 0, 0.03, -stride, stride);
		return new RitualMotion.Pose(
			lerp(walking.rootY(), descent.rootY(), settle),
			lerp(walking.body(), descent.body(), settle),
			lerp(0, descent.head(), settle),
			lerp(walking.bearer(), descent.bearer(), settle),
			lerp(walking.support(), descent.support(), settle),
			lerp(0, descent.bearerYaw(), settle),
			lerp(0, descent.supportYaw(), settle),
			lerp(0.03, descent.spread(), settle),
			lerp(walking.leftLeg(), descent.leftLeg(), settle),
			lerp(walking.rightLeg(), descent.rightLeg(), settle));
	}

	private static double lerp(double a, double b, double t) { return a + (b - a) * t; }

	/** Camera path scaled by the party radius; a zero radius uses the ritual camera. */
	public static CameraShots.Shot camera(double age, double radius) {
		if (radius == 0) return RitualMotion.camera(CinematicKind.RITUAL_SCORCHED, age);
		// A radius of 5 puts the camera at (5, 6.25, 13) when the walk ends.
		radius = Math.max(2, Math.min(12, radius));
		return CameraSpline.sample(age,
			key(0, 4, 7, 17, 0, 1, 0, 68),
			key(WALK_TICKS, radius * 0.6 + 2, radius * 0.65 + 3,
				radius * 1.4 + 6, 0, 0.9, 0, 66),
			key(88, radius * 0.6 + 2,
				radius * 0.65 + 3, radius * 1.4 + 6, 0, 0.8, 0, 66),
			key(114, radius * 0.55 + 2,
				radius + 5, radius + 5, 0, 0.2, 0, 70),
			key(140, radius * 0.55 + 2,
				radius + 7, radius + 5, 0, 0, 0, 73));
	}

	private static CameraSpline.Key key(double t, double x, double y, double z,
			double lx, double ly, double lz, double fov) {
		return new CameraSpline.Key(t, new CinematicMath.Point(x, y, z),
			new CinematicMath.Point(lx, ly, lz), fov, 0);
	}
}
