package com.dorrolia.scorchedarchitect.core;

import java.util.ArrayList;
import java.util.List;

/**
 * Every non-air cell of the throne, falling back to the unpolished throne where
 * the throne itself is empty, scanned from the top layer down.
 */
public final class ThroneFootprint {
	public record Cell(int x, int y, int z, int material) { }

	private static final List<Cell> CELLS = build();

	private ThroneFootprint() { }

	private static List<Cell> build() {
		var cells = new ArrayList<Cell>();
		// The ranges cover baseBlock's bounding box: h 0..47, |x| ≤ 23, z 18..52 (d -10..24).
		// Cells are listed top layer first, then by x, then by z.
		for (int h = 47; h >= 0; h--) for (int x = -23; x <= 23; x++)
			for (int z = 18; z <= 52; z++) {
				int y = 177 + h;
				int material = ThroneMath.block(x, y, z);
				if (material == 0) material = UnpolishedThrone.block(x, y, z);
				if (material != 0) cells.add(new Cell(x, y, z, material));
			}
		// Built once at class load, and the list cannot be modified.
		return List.copyOf(cells);
	}

	public static int size() { return CELLS.size(); }
	public static Cell at(int i) { return CELLS.get(i); }
}
