/*
 * Blends hand offsets and shapes job weight envelopes. bridge fades the previous offset out over
 * entrySpeed ticks while a polynomial curve brings settled in. mix is a linear interpolation.
 * jobWeight multiplies an ease-in by an ease-out. fits requires at least two spare slots.
 */
package com.dorrolia.scorchedarchitect.core;

/** Blending helpers for hand offsets and job envelopes. */
public final class HandTransitions {
	private HandTransitions() {}
	public static PartPose.Offset bridge(PartPose.Offset previous, PartPose.Offset settled, double age, double entrySpeed) {
		double u = Math.max(0, Math.min(1, age / Math.max(1, entrySpeed)));
		double mix = 1 - MotionCurves.ease(u);
		// u - 6u³ + 8u⁴ - 3u⁵ is 0 at u = 0 and u = 1 and has slope 1 at u = 0. After scaling by
		// entrySpeed, settled therefore enters at one unit per tick of age and returns to zero by
		// the end.
		double curve = entrySpeed * (u - 6 * u * u * u + 8 * u * u * u * u - 3 * u * u * u * u * u);
		return new PartPose.Offset(previous.x() * mix + settled.x() * curve,
				previous.y() * mix + settled.y() * curve, previous.z() * mix + settled.z() * curve);
	}
	public static PartPose.Offset mix(PartPose.Offset rest, PartPose.Offset target, double weight) {
		return new PartPose.Offset(rest.x() + (target.x() - rest.x()) * weight,
				rest.y() + (target.y() - rest.y()) * weight, rest.z() + (target.z() - rest.z()) * weight);
	}
	public static double jobWeight(double age, int duration, int chargesLeft) {
		// Three or more charges left give faster ramps of 6 ticks in and 5 ticks out; fewer give
		// 10 ticks each.
		double in = MotionCurves.ease(age / (chargesLeft >= 3 ? 6 : 10));
		double out = MotionCurves.ease((duration - age) / (chargesLeft >= 3 ? 5 : 10));
		return in * out;
	}
	public static boolean fits(int available, int requested) { return available >= requested + 2; }
}
