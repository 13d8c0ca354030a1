package com.dorrolia.scorchedarchitect.core;

/** Authored-space articulation centers for a limb parented by a rotating trunk. */
public final class HumanoidJoints {
	private HumanoidJoints() {}

	/** Leg origin at the given hip x, 12 units along y from the body origin. */
	public static CinematicMath.Point legOrigin(CinematicMath.Point body, double authoredHipX) {
		// Takes x from the hip argument, not from the body.
		return new CinematicMath.Point(authoredHipX, body.y() + 12, body.z());
	}

	/** Rotates a torso-space point by the torso rotation about the pivot at y 12. */
	public static CinematicMath.Point pivot(CinematicMath.Point localChestPoint,
			HandArticulation.Rotation torso) {
		// Moves the y 12 pivot to the origin, rotates, then moves it back.
		var centered = new CinematicMath.Point(localChestPoint.x(), localChestPoint.y() - 12,
				localChestPoint.z());
		var rotated = RigTransforms.rotate(centered, torso);
		return new CinematicMath.Point(rotated.x(), rotated.y() + 12, rotated.z());
	}
}
