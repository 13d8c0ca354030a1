/*
 * Adds each chapter's outer shell to a MonumentPlan.Builder: walls, roofs, arches, slabs and
 * leaning members. Many parts use shape with a lambda that maps each (x, y, z) in a box to a
 * material code and returns 0 off the wanted surface. Most roof profiles depend only on |x|, so
 * they are symmetric about x = 0. When restored is false, each chapter's shell changes on the
 * positive-x side, either by leaving a region out or by adding a mass. Chapter 3 and unknown
 * chapters add nothing.
 */
package com.dorrolia.scorchedarchitect.core;

final class CivilizationEnvelope {
	private CivilizationEnvelope() {
	}

	static void apply(MonumentPlan.Builder b, int chapter, boolean restored) {
		switch (chapter) {
			case 0 -> gate(b, restored);
			case 1 -> basilica(b, restored);
			case 2 -> foundry(b, restored);
			case 4 -> observatory(b, restored);
			default -> {
			}
		}
	}

	private static void gate(MonumentPlan.Builder b, boolean restored) {
		for (int s : new int[] {-1, 1}) {
			// min and max keep lo ≤ hi on the west, where s * 94 = -94 exceeds s * 143 = -143.
			int lo = Math.min(s * 94, s * 143), hi = Math.max(s * 94, s * 143);
			b.box(lo, -3, -19, hi, 0, 9, 2)
					.box(lo, 1, -19, hi, 21, 9, 3)
					.clear(lo + 2, 1, -16, hi - 2, 18, 6)
					.box(lo - 1, 21, -20, hi + 1, 23, 10, 4);
			// Arches sit 7, 18, 29 and 40 blocks out from the inner wall (x = 101, 112, 123 and 134
			// on the east, mirrored on the west); the next offset, 51, fails k < hi - lo - 3 = 46.
			for (int k = 7; k < hi - lo - 3; k += 11) {
				int x = s < 0 ? hi - k : lo + k;
				b.clear(x - 2, 6, -21, x + 2, 15, -16).arch(x, 6, -19, 2, 5, 1, 2, true);
			}
			b.door(s * 118, 0, -19, 4, true)
					.door(s * 118, 0, 9, 4, true);
			// Four arches, at z = 50, 74, 98 and 122.
			for (int z = 50; z <= 122; z += 24) {
				b.arch(s * 132, -5, z, 8, 11, 2, 2, false);
			}
			b.box(s < 0 ? -144 : 120, 9, 50, s < 0 ? -120 : 144, 11, 123, 6);
			// The cut spans y 9 to 16, so it removes the east slab's y 9 to 11 layers between z 85
			// and 112.
			if (!restored && s > 0) {
				b.clear(122, 9, 85, 145, 16, 112);
			}
		}
	}

	private static void basilica(MonumentPlan.Builder b, boolean restored) {
		// naveRoof peaks at 121 on x = 0 and falls to 96 at |x| ≥ 47, so the three-block band
		// always fits inside y 94 to 125.
		b.shape(-49, 94, -117, 49, 125, 124, (x, y, z) -> {
			int roof = naveRoof(x);
			return y >= roof && y <= roof + 2 ? 6 : 0;
		});
		for (int z : new int[] {-116, 122}) {
			// z here is the wall position from the loop, and the lambda's own third argument is
			// ignored. The z < 0 wall gets a round region of radius 17 centred at y 60. The z > 0
			// wall gets a code-1 region 32 wide on each side up to y 45, which narrows by 1.03 per
			// block above that, to about 16.5 at y 60.
			b.shape(-47, 31, z - 2, 47, 124, z + 2, (x, y, depth) -> {
				if (y > naveRoof(x)) {
					return 0;
				}
				if (z < 0 && Math.hypot(x, y - 60) < 17) {
					return 8;
				}
				if (z > 0 && y < 76 && Math.abs(x) < Math.max(0, 32 - Math.max(0, y - 45) * 1.03)) {
					return 1;
				}
				return y % 18 < 2 ? 4 : 3;
			});
		}

		for (int s : new int[] {-1, 1}) {
			int lo = s < 0 ? -91 : 42, hi = s < 0 ? -42 : 91;
			b.shape(lo, 26, -111, hi, 63, 113, (x, y, z) -> {
				// The aisle roof drops from 61 at |x| = 42 to 31 at |x| = 91.
				int roof = 61 - (int) Math.round((Math.abs(x) - 42) * .62);
				if (!restored && s > 0 && z > -49 && z < 56) {
					return 0;
				}
				return y >= roof && y <= roof + 2 ? 6 : 0;
			});
			// Nine arches, at z = -103 to 89 in steps of 24.
			for (int z = -103; z <= 111; z += 24) {
				b.arch(s * 93, 0, z, 9, 18, 2, 2, false);
			}
			b.box(s < 0 ? -95 : 91, 27, -111, s < 0 ? -91 : 95, 29, 112, 4);
			for (int z : new int[] {-112, 113}) {
				b.shape(lo, 1, z - 1, hi, 63, z + 1, (x, y, depth) -> {
					int roof = 61 - (int) Math.round((Math.abs(x) - 42) * .62);
					return y <= roof ? (y % 14 < 2 ? 4 : 3) : 0;
				});
			}
			b.box(s < 0 ? -93 : 90, 29, -111, s < 0 ? -90 : 93, 32, 114, 3);
		}

		b.shape(-42, 8, 109, 42, 85, 137, (x, y, z) -> {
			int roof = 81 - (int) Math.round(29 * Math.pow(Math.min(1, Math.abs(x) / 38.0), .85));
			if (y >= roof && y <= roof + 2) {
				return 6;
			}
			if (Math.abs(x) >= 38 && y < roof) {
				if (y > 26 && y < 43 && Math.floorMod(z - 110, 12) > 3) {
					return 8;
				}
				return y % 14 < 2 ? 4 : 3;
			}
			if (z > 111 || y <= 45 || y >= roof) {
				return 0;
			}
			double opening = Math.max(0, 33 - Math.pow((y - 45) / 33.0, 1.55) * 33);
			return Math.abs(x) < opening ? 0 : 3;
		});
		// The half dome's crown is 53 + 42 * 32/48 = 81 at r = 0, falling to 53 at the rim r = 42.
		// bay is the angle around (0, 137) in degrees modulo 24; bays 6 to 12 become windows
		// between 18 and 36 blocks up.
		b.shape(-43, 8, 137, 43, 85, 180, (x, y, z) -> {
			double r = Math.hypot(x, z - 137), h = y - 8;
			if (r > 42) {
				return 0;
			}
			double roof = 53 + Math.sqrt(Math.max(0, 42 * 42 - r * r)) * (32.0 / 48.0);
			if (r >= 38 && y <= roof + 1) {
				int bay = Math.floorMod((int) Math.toDegrees(Math.atan2(z - 137, x)) + 360, 24);
				if (h > 18 && h < 36 && bay > 5 && bay < 13) {
					return 8;
				}
				return h % 14 < 2 || bay < 3 ? 4 : 3;
			}
			return Math.abs(y - roof) < 2 ? 6 : 0;
		});
		// Seven ribs, one every 30 degrees from 0 to 180, each leaning from radius 40 at y 8 to
		// radius 34 at y 53.
		for (int a = 0; a <= 180; a += 30) {
			double angle = Math.toRadians(a);
			b.member(Math.cos(angle) * 40, 8, 137 + Math.sin(angle) * 40,
					Math.cos(angle) * 34, 53, 137 + Math.sin(angle) * 34, 2.2, 3, 1.8, 2, 4);
		}

		if (!restored) {
			b.shape(17, 36, 147, 46, 74, 182, (x, y, z) -> y > 47 + (z - 147) * .3 ? 1 : 0);
		}
	}

	static int naveRoof(int x) {
		return 121 - (int) Math.round(25 * Math.pow(Math.min(1, Math.abs(x) / 47.0), .85));
	}

	private static void foundry(MonumentPlan.Builder b, boolean restored) {
		// The roof runs from 81 at x = 0 down to 30 at |x| ≥ 51. Every z in this box exceeds 3, so
		// when not restored the whole band east of x = 12 is left out.
		b.shape(-56, 29, 42, 56, 84, 56, (x, y, z) -> {
			int roof = 30 + (int) (51 * Math.pow(Math.max(0, 1 - Math.abs(x) / 51.0), 0.6451612903225806));
			if (!restored && x > 12 && z > 3) {
				return 0;
			}
			return y >= roof && y <= roof + 2 ? 6 : 0;
		});
		for (int z : new int[] {-16, 56}) {
			b.arch(0, 0, z, 51, 30, 3, 2, true);
			for (int s : new int[] {-1, 1}) {
				b.member(s * 56, 34, z, s * 44, 66, z + 1, 3, 3, 2, 2, 7);
			}
		}
		b.shape(-53, 28, 55, 53, 84, 58, (x, y, z) -> {
			int roof = 30 + (int) (51 * Math.pow(Math.max(0, 1 - Math.abs(x) / 51.0), 0.6451612903225806));
			double aperture = 51 - Math.pow(Math.max(0, y - 30) / 51.0, 1.55) * 51;
			return y <= roof && Math.abs(x) >= aperture - 2 ? 3 : 0;
		});
		for (int s : new int[] {-1, 1}) {
			for (int z = -63; z <= 51; z += 19) {
				b.arch(s * 132, 0, z, 9, 12, 2, 2, false);
			}
			b.box(s < 0 ? -140 : 124, 22, -65, s < 0 ? -124 : 140, 24, 52, 6);
			for (int z = 0; z <= 92; z += 23) {
				// Members at z = 0, 23 and 46 use h = 17; those at 69 and 92 use h = 42.
				int h = 17 + (z > 47 ? 25 : 0);
				b.member(s * 118, h - 18, z, s * 103, h + 1, z + 1, 5, 6, 3, 3, 5);
			}
		}
	}

	private static void observatory(MonumentPlan.Builder b, boolean restored) {
		b.shape(-60, 47, -12, 60, 86, 109, (x, y, z) -> {
			// r adds the larger offset from the centre (0, 47) to 0.4 of the smaller, giving an
			// eight-sided ring. For example, a point 55 out along x with az = 0 has r = 55 and
			// falls inside the 53 to 60 wall.
			double ax = Math.abs(x), az = Math.abs(z - 47), r = Math.max(ax, az) + Math.min(ax, az) * .4;
			if (r < 53 || r > 60) {
				return 0;
			}
			if (y > 56 && y < 78 && Math.floorMod((int) Math.toDegrees(Math.atan2(z - 47, x)) + 360, 30) < 13) {
				return 8;
			}
			return y >= 50 && y <= 82 ? 3 : 4;
		});
		// Eight members, one per 45 degrees, each running from 1.18 times the ring radius at y 24
		// to radius 56 at y 85.
		for (int a = 0; a < 360; a += 45) {
			double rad = Math.toRadians(a), x = Math.cos(rad) * 56, z = 47 + Math.sin(rad) * 56;
			b.member(x * 1.18, 24, 47 + (z - 47) * 1.18, x, 85, z, 3, 4, 2, 3, 5);
		}
		for (int s : new int[] {-1, 1}) {
			for (int z = -62; z <= 43; z += 21) {
				b.arch(s * 94, 0, z, 8, 14, 2, 2, false);
			}
			b.box(s < 0 ? -102 : 87, 26, -66, s < 0 ? -87 : 102, 28, 49, 6);
		}
		if (!restored) {
			// The added mass fills points whose x and y lie above two planes, which drop by 0.12
			// and 0.17 per block beyond z 45.
			b.shape(26, 63, 45, 62, 88, 108, (x, y, z) -> x > 42 - (z - 45) * .12 && y > 76 - (z - 45) * .17 ? 1 : 0);
		}
	}
}
