/*
 * Gives each chapter a discovery alcove anchor and a star position, both read from arrays indexed
 * by chapter, so chapters outside 0 to 4 throw ArrayIndexOutOfBoundsException. apply lays the
 * alcove floor, clears its room, adds two decor pieces and walks from the star to the alcove.
 * frame adds a smaller plinth and, for chapter 0 only, a wall. Both return at once for chapter 4.
 */
package com.dorrolia.scorchedarchitect.core;

/** Discovery alcoves per chapter and the walks linking them to each chapter's star. */
public final class CivilizationDiscoveries {
	public record Anchor(int x, int y, int z, int pose, float yaw) {
	}

	private static final Anchor[] ANCHORS = {
			new Anchor(104, 1, 10, 0, -90F), new Anchor(93, 1, -6, 1, 35F),
			new Anchor(-102, 1, 38, 2, 180F), new Anchor(-15, 33, 35, 3, 140F),
			new Anchor(-114, 67, 111, 0, 0F)
	};

	private static final int[][] STARS = {
			{114, 0, 10}, {85, 0, -6}, {-102, 0, 33}, {-7, 32, 35}, {0, 77, 86}
	};

	private CivilizationDiscoveries() {
	}

	public static Anchor anchor(int chapter) {
		return ANCHORS[chapter];
	}

	public static int starX(int chapter) {
		return STARS[chapter][0];
	}

	public static int starFloor(int chapter) {
		return STARS[chapter][1];
	}

	public static int starZ(int chapter) {
		return STARS[chapter][2];
	}

	static void apply(MonumentPlan.Builder b, int chapter) {
		if (chapter == 4) {
			return;
		}
		Anchor a = anchor(chapter);
		// For chapter 0's anchor (104, 1, 10), the floor box spans (101, -4, 6) to (108, 0, 14)
		// and the cleared room spans (102, 1, 7) to (107, 5, 13).
		b.box(a.x - 3, a.y - 5, a.z - 4, a.x + 4, a.y - 1, a.z + 4, 10)
				.clear(a.x - 2, a.y, a.z - 3, a.x + 3, a.y + 4, a.z + 3);
		b.decor(a.x + 2, a.y, a.z - 3, 31, 0)
				.decor(a.x + 2, a.y, a.z + 2, 39, 0);
		// The walk ends two blocks east of the anchor at a.y - 1, the top layer of the floor box.
		b.walk(starX(chapter), starFloor(chapter), starZ(chapter), a.x + 2, a.y - 1, a.z, 2);
	}

	static void frame(MonumentPlan.Builder b, int chapter) {
		if (chapter == 4) {
			return;
		}
		Anchor a = anchor(chapter);
		b.box(a.x - 1, a.y - 1, a.z - 2, a.x + 1, a.y - 1, a.z + 2, 10)
				.clear(a.x, a.y, a.z, a.x, a.y + 2, a.z);
		// Chapters 1 to 3 stop after the plinth and the cleared column above the anchor.
		if (chapter != 0) {
			return;
		}
		int wall = a.x - 1;
		b.box(wall, a.y, a.z - 2, wall, a.y + 4, a.z + 2, 3)
				.box(wall, a.y + 5, a.z - 3, wall, a.y + 5, a.z + 3, 4);
		for (int z = a.z - 3; z <= a.z + 3; z++) {
			b.decor(wall + (chapter == 0 ? 1 : -1), a.y + 5, z, 21, chapter == 0 ? 1 : 3);
		}
		b.decor(wall, a.y + 3, a.z - 2, 24, chapter == 0 ? 1 : 3);
	}
}
