/*
 * Scatters five waypoints around a centre, one per fifth of a circle, repeatable for the same seed
 * or position.
 */
package com.dorrolia.scorchedarchitect.core;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public final class TithePath {
	private TithePath() { }
	public static List<CinematicMath.Point> points(double x, double z, double radius) {
		return points(radius,
				Double.doubleToLongBits(x) ^ Long.rotateLeft(Double.doubleToLongBits(z), 17));
	}
	public static List<CinematicMath.Point> points(double radius, long seed) {
		var random = new Random(seed);
		double base = random.nextDouble() * Math.PI * 2.0;
		var out = new ArrayList<CinematicMath.Point>();
		for (int i = 0; i < 5; i++) {
			// Jitter moves each point up to 0.225 of a 72-degree sector either way.
			double angle = base + (i + (random.nextDouble() - 0.5) * 0.45) * Math.PI * 2.0 / 5.0;
			// Distance is 48% to 98% of radius minus 6, and height is 1.4 to 6.4.
			double r = (radius - 6.0) * (0.48 + 0.50 * random.nextDouble());
			out.add(new CinematicMath.Point(Math.cos(angle) * r,
					1.4 + random.nextDouble() * 5.0, Math.sin(angle) * r));
		}
		return List.copyOf(out);
	}
}
