/*
 * Lays out a monument on a MonumentPlan.Builder: build places mirrored halls, towers, tiered wings
 * and walkways for side −1 and +1, then a partial spherical shell with nested rings around (0,
 * 166, 52), and constellationChamber fills a domed chamber within x ±61. When intact is false,
 * both methods carve regions away, and build shortens the right tower and some rings and adds
 * debris.
 */
package com.dorrolia.scorchedarchitect.core;

final class ObservatoryArchitecture {
	private ObservatoryArchitecture() {
	}

	static void build(MonumentPlan.Builder b, boolean intact) {
		b.hall(0, 0, -43, 70, 39, 34, true);
		b.hall(-63, 18, 14, 29, 40, 30, true).hall(61, 21, 20, 29, 43, 31, true);
		b.box(-61, 44, -15, 61, 47, 109, 10);
		b.hall(0, 0, 11, 18, 20, 34, true);
		b.door(0, 0, -9, 6, true);
		for (int side : new int[]{-1, 1}) {
			// Posts stand at z = −2, 11 and 24 on each side of the central hall.
			for (int z = -2; z <= 24; z += 13) b.post(side * 16, 0, z, 1, 33);
		}
		for (int side : new int[]{-1, 1}) {
			// The left tower always tops out at 166; the right one reaches 181 when intact, else
			// 65.
			CivilizationTower.build(b, side * 121, side < 0 ? 0 : 15, -7, 17,
				side < 0 ? 166 : 181, side < 0 ? 166 : intact ? 181 : 65);
			b.box(side < 0 ? -124 : 63, 26, -12, side < 0 ? -63 : 124, 28, -2, 10);
			b.box(side < 0 ? -124 : 63, 29, -12, side < 0 ? -63 : 124, 30, -12, 4);
			for (int tier = 0; tier < 3; ++tier) {
				// Each tier moves 22 out, 62 forward and 18 up; the left tier 2 is pulled back 32,
				// so side −1 tier 2 sits at (−176, 36, −9).
				int x = side * (132 + tier * 22), z = -101 + tier * 62 - (side < 0 && tier == 2 ? 32 : 0), y = tier * 18;
				b.hall(x, y, z, 14, 39, 21, true);
				b.box(x - 15, y - 3, z - 40, x + 15, y - 1, z + 40, 2);
				for (int dz = -28; dz <= 28; dz += 14) {
					// Each of the five bays at dz −28 to 28 is cleared first, then receives its
					// arch, sill and decor.
					b.clear(x - 16, y + 4, z + dz - 3, x + 16, y + 15, z + dz + 3);
					b.arch(x, y + 4, z + dz, 4, 6, 2, 2, false);
					b.box(x - 13, y + 2, z + dz - 4, x - 11, y + 3, z + dz + 4, 11);
					b.decor(x - 12, y + 4, z + dz, 39, 0);
				}
				for (int dz = -32; dz <= 32; dz += 32) b.post(x, y, z + dz, 2, 23);
				if (tier > 0) {
					// Tiers past the first are joined to the previous tier by a ramp up to y, then
					// a level walk at z − 24.
					b.walk(side * (132 + (tier - 1) * 22), y - 18, z - 62, side * (132 + (tier - 1) * 22), y, z - 24, 3)
						.walk(side * (132 + (tier - 1) * 22), y, z - 24, x, y, z - 24, 3);
				}
			}
			// The ground walk runs from the center out to x = ±132, then to z = −101, where tier 0
			// stands.
			b.walk(0, 0, -137, side * 132, 0, -137, 3).walk(side * 132, 0, -137, side * 132, 0, -101, 3);
			b.walk(side * 176, 36, 23, side * 102, 36, 23, 3).walk(side * 102, 36, 23, side * 93, 47, 57, 3);
			for (int bay = 0; bay < 3; ++bay) {
				int x = side * (20 + bay * 20);
				b.post(x - 9, 0, -84, 2, 34).post(x + 9, 0, -84, 2, 34);
				b.box(x - 9, 27, -85, x + 9, 33, -81, 3);
				b.arch(x, 3, -85, 7, 17, 2, 2, true);
				b.box(x - 7, 5, -82, x + 7, 23, -82, 8);
				b.box(x - 9, 34, -86, x + 9, 36, -80, 4);
			}
			b.post(side * 58, 46, 47, 5, 57);
			b.member(side * 86, 21, 69, side * 59, 98, 69, 5, 5, 3, 3, 5);
			b.member(side * 93, 18, 8, side * 60, 95, 8, 5, 5, 3, 3, 5);
		}
		b.shape(-76, 92, -22, 76, 242, 126, (x, y, z) -> {
			// The shell keeps cells 69–75 from (0, 166, 52) with z ≥ 53 and x ≤ 33; every 24
			// blocks of height a two-layer band returns 4.
			double r = Math.sqrt(x * x + (y - 166.0) * (y - 166.0) + (z - 52.0) * (z - 52.0));
			if (r < 69.0 || r > 75.0) return 0;
			if (z < 53 || x > 33) return 0;
			if (!intact && x > 10 && y > 177 && z > 61) return 0;
			return Math.floorMod(y, 24) < 2 ? 4 : 3;
		});
		for (int azimuth = 0; azimuth < 180; azimuth += 30) {
			b.ring(0, 166, 52, 75, 1.9, 2, Math.toRadians(azimuth), 0, 0, Math.PI * 2.0, 4);
		}
		// 3.0915926535897933 is π − 0.05.
		b.ring(0, 166, 61, 75, 3.2, 3, 0, 0, 0.28, 3.0915926535897933, 3);
		b.ring(0, 166, 61, 76, 1.3, 4, 0, 0, 0.28, 3.0915926535897933, 4);
		b.beam(72.0, 187.0, 61.0, 58.0, 122.0, 43.0, 3.0, 7)
			.beam(-75.0, 170.0, 61.0, -58.0, 122.0, 43.0, 3.0, 7);
		// In the broken state the sweep argument drops from 2π to 1.68π here and to 1.45π below.
		b.ring(0, 165, 43, 57, 3.4, 4, 0, -0.21, 0, intact ? Math.PI * 2.0 : 5.277875658030852, 7);
		b.ring(0, 165, 43, 47, 2.6, 3, 0.67, 0.34, 0, Math.PI * 2.0, 4);
		b.ring(0, 165, 43, 36, 1.6, 2, -0.74, -0.29, 0, intact ? Math.PI * 2.0 : 4.5553093477052, 11);
		b.ring(0, 165, 39, 19, 2.6, 6, 0, 0, 0, Math.PI * 2.0, 7);
		b.ring(0, 165, 32, 19, 1.5, 1, 0, 0, 0, Math.PI * 2.0, 4);
		b.ellipsoid(0, 165, 39, 17, 17, 4, 8);
		b.ring(0, 165, 31, 15.5, 0.6, 1, 0, 0, 0, Math.PI * 2.0, 11);
		// Eight spokes at 45° run from radius 21 to 35 about (0, 165), z 39 to 43.
		for (int degrees = 0; degrees < 360; degrees += 45) {
			double a = Math.toRadians(degrees);
			b.beam(Math.cos(a) * 21.0, 165.0 + Math.sin(a) * 21.0, 39.0,
				Math.cos(a) * 35.0, 165.0 + Math.sin(a) * 35.0, 43.0, 1.7, 7);
		}
		b.member(-42, 118, 43, 42, 209, 44, 2, 2, 2, 2, 7);
		b.member(-57, 121, 43, 57, 121, 44, 4, 4, 4, 4, 7);
		for (int side : new int[]{-1, 1}) {
			b.post(side * 58, 92, 43, 6, 42);
			b.decor(side * 58, 129, 35, 25, 0);
			for (int y = 100; y <= 126; y += 13) b.box(side * 58 - 8, y, 35, side * 58 + 8, y + 1, 51, 4);
		}
		b.hall(-96, 47, 65, 23, 17, 24, true);
		if (!intact) {
			b.clear(25, 182, 71, 57, 224, 109);
			b.member(38, 177, 80, 92, 50, 100, 4, 3, 3, 3, 6).debris(91, 42, 101, 15, 12, 10);
			b.clear(105, 164, -24, 137, 215, 14);
			b.debris(116, 15, 25, 18, 13, 9);
			b.clear(9, 28, -84, 34, 45, -65);
			b.debris(28, 0, -91, 15, 8, 7);
		}
	}

	static void constellationChamber(MonumentPlan.Builder b, boolean intact) {
		b.shape(-61, 47, -14, 61, 106, 108, (x, y, z) -> {
			// An octagon-like distance: the larger axis offset plus 0.4 of the smaller, so (10,
			// 57) gives 14.
			double r = Math.max(Math.abs(x), Math.abs(z - 47)) + Math.min(Math.abs(x), Math.abs(z - 47)) * 0.4;
			if (r > 61.0) return 0;
			if (y == 47) return 10;
			// Cells with 51 ≤ r < 54 below 89 fall to the crown test, whose height is at least 89,
			// and return 0, leaving a gap inside the wall.
			if (r < 51.0 && y < 89) return 1;
			if (r >= 54.0 && y < 89) {
				// These openings line up with the doors at (0, 47, −9) and (−55, 47, 48).
				if ((Math.abs(x) < 7 && z < 0 || Math.abs(z - 48) < 6 && x < 0) && y < 63) return 1;
				// Within each 45° sector, angles past 12° return 8 between heights 59 and 80.
				if (y >= 59 && y <= 80 && Math.floorMod((int)Math.toDegrees(Math.atan2(z - 47, x)) + 360, 45) > 12) return 8;
				return y >= 51 && y <= 85 && Math.floorMod(y, 17) != 0 ? 3 : 4;
			}
			// 3025 is 55²: at r = 0 the crown starts at 89 + 13 = 102 and falls to 89 by r = 55,
			// three layers thick.
			int crown = 89 + (int)(Math.sqrt(Math.max(0.0, 3025.0 - r * r)) * 0.24);
			if (y < crown || y > crown + 2) return 0;
			return Math.abs(x) < 2 || Math.abs(z - 47) < 2 ? 4 : 6;
		});
		for (int degrees = 0; degrees < 360; degrees += 45) {
			double a = Math.toRadians(degrees);
			int x = (int)(Math.cos(a) * 49), z = 47 + (int)(Math.sin(a) * 49);
			b.box(x - 2, 48, z - 2, x + 2, 48, z + 2, 13);
			// The rotation is degrees / 90, so 0° and 45° give 0 and 90° and 135° give 1.
			b.decor(x, 49, z, 36, Math.floorMod(degrees / 90, 4));
			b.decor(x + 2, 49, z, 31, 0);
			int tx = (int)(Math.cos(a) * 53), tz = 47 + (int)(Math.sin(a) * 53);
			b.box(tx - 1, 56, tz - 1, tx + 1, 56, tz + 1, 4).box(tx, 57, tz, tx, 58, tz, 9);
		}
		// Steps of 22° give 17 marks from 0° to 352°, with an 8° last gap.
		for (int degrees = 0; degrees < 360; degrees += 22) {
			double a = Math.toRadians(degrees);
			int x = (int)Math.round(Math.cos(a) * 36), z = 47 + (int)Math.round(Math.sin(a) * 36);
			b.box(x - 1, 47, z - 1, x + 1, 47, z + 1, 11).box(x, 47, z, x, 47, z, 9);
		}
		b.box(-2, 47, 45, 2, 47, 49, 11).box(0, 47, 47, 0, 47, 47, 9);
		b.door(0, 47, -9, 6, true).door(-55, 47, 48, 5, false);
		// The broken state also removes the corner where x + z > 135 above y = 92.
		if (!intact) b.shape(29, 84, 75, 61, 105, 109, (x, y, z) -> x + z > 135 && y > 92 ? 1 : 0);
	}
}
