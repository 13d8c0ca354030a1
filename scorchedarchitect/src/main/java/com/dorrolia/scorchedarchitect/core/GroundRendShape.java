/*
 * Builds a seeded crater footprint of block cells. Each column on a 17 by 15 grid around the
 * origin is kept when it lies inside an ellipse whose rim wobbles with sine terms phased by the
 * seed. Each kept column gets 1 to 4 cells going down from y 0, mostly deeper toward the centre.
 */
package com.dorrolia.scorchedarchitect.core;

import java.util.ArrayList;
import java.util.List;

/** Seeded folded crater prism for the ground rend. */
public final class GroundRendShape {
	public static final int MAX_BLOCKS = 512;
	public record Cell(int x, int y, int z) {}
	private GroundRendShape() {}

	public static List<Cell> blocks(long seed) {
		// floorMod keeps negative seeds in range, mapping any seed to a phase in [0, 2π).
		double phase = Math.floorMod(seed, 10007) * Math.PI * 2 / 10007;
		ArrayList<Cell> cells = new ArrayList<>();
		for (int x = -8; x <= 8; x++) for (int z = -7; z <= 7; z++) {
			double angle = Math.atan2(z / 5.8, x / 7.1);
			double rim = 1 + .14 * Math.sin(angle * 3 + phase) + .10 * Math.cos(angle * 5 - phase * .7)
					+ .065 * Math.sin(angle * 9 + phase * 2);
			double distance = Math.hypot(x / 7.1, z / 5.8) / rim;
			if (distance > 1) continue;
			int depth = Math.min(4, 1 + (int) ((1 - distance) * 3.9 + .35 * Math.sin(x * 2.1 + z * 1.7 + phase)));
			for (int y = 0; y < Math.max(1, depth); y++) cells.add(new Cell(x, -y, z));
		}
		// Throws rather than return more than MAX_BLOCKS cells; the returned list is an
		// unmodifiable copy.
		if (cells.size() > MAX_BLOCKS) throw new IllegalStateException("Ground-rend geometry exceeded its budget");
		return List.copyOf(cells);
	}
}
