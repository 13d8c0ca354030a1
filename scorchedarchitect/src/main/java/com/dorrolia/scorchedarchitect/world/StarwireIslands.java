package com.dorrolia.scorchedarchitect.world;

import java.util.Arrays;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;

final class StarwireIslands {
	/**
	 * 0x3ffff is 2^18 - 1, so all 18 part bits are set.
	 */
	static final int ALL = 0x3ffff;
	static final int[] SINGLE = { ALL };
	static final int[] EMPTY = {};

	// Bits 0-5 are faces, bits 6-17 are rails.
	private static final int[] incident = new int[18];
	static {
		// Faces on different axes touch each other; a rail touches the face
		// opposite either of its sides; rails touch where their ends meet.
		for (var face : EdgeStrip.DIR) {
			int index = face.ordinal();
			for (var other : EdgeStrip.DIR)
				if (face.getAxis() != other.getAxis()) incident[index] |= 1 << other.ordinal();
			for (int rail = 0; rail < 12; rail++) {
				var edge = EdgeStrip.EDGES[rail];
				if (edge[0] == face.getOpposite() || edge[1] == face.getOpposite()) {
					incident[index] |= 1 << 6 + rail;
					incident[6 + rail] |= 1 << index;
				}
			}
		}
		for (int a = 0; a < 12; a++)
			for (int b = a + 1; b < 12; b++) {
				// Links are symmetric, so each pair is tested once and both directions are set.
				long bend = StarwireAssembly.seam(b);
				if (StarwireRail.localEnd(a, 0, bend) || StarwireRail.localEnd(a, 1, bend)) {
					incident[6 + a] |= 1 << 6 + b;
					incident[6 + b] |= 1 << 6 + a;
				}
			}
	}

	static int occupied(long mask) {
		// Mask bits 36-47 hold the rails; shifted down they land on part bits 6-17, so mask bit 36
		// becomes part bit 6.
		int bits = ((int) (mask >>> 36 & 0xfffL)) << 6;
		for (var normal : EdgeStrip.DIR)
			if (StarwireAssembly.hasFace(mask, normal) || (mask & StarwireLane.face(normal)) != 0L)
				bits |= 1 << normal.ordinal();
		return bits;
	}

	// The part bit of a single-piece state; a cube covers every part.
	static int bit(BlockState state) {
		if (state.getBlock() instanceof EdgeStrip) return 1 << 6 + state.getValue(EdgeStrip.EDGE);
		// Any piece that is neither a strip nor a cube takes the bit of its inlay face.
		return state.getBlock() instanceof StarwireCube ? ALL : 1 << StellarInlay.normal(state).ordinal();
	}

	// Splits the occupied parts into connected groups.
	static int[] groups(long mask) {
		// The shared EMPTY array is returned for no parts, so callers must not write into the
		// result.
		int left = occupied(mask); if (left == 0) return EMPTY;
		var result = new int[18]; int count = 0;
		while (left != 0) {
			// This is a flood fill from the lowest remaining part. Each joined part is removed
			// from left at once, so it joins only one group. With faces DOWN and UP alone (same
			// axis) there are two groups, 0b1 and 0b10.
			int pending = Integer.lowestOneBit(left), group = pending;
			for (left ^= pending; pending != 0;) {
				int here = Integer.numberOfTrailingZeros(pending), joined = left & incident[here];
				pending = pending & pending - 1 | joined; group |= joined; left &= ~joined;
			}
			result[count++] = group;
		}
		// There are at most 18 groups, so the array is trimmed to the number found.
		return Arrays.copyOf(result, count);
	}

	// A group reaches a direction through any face other than that one, or
	// through a rail lying on that side or running along that axis.
	static boolean reachesFace(int group, Direction direction) {
		// A cube covers every part and reaches all six directions.
		if (group == ALL) return true;
		for (var face : EdgeStrip.DIR)
			if ((group & 1 << face.ordinal()) != 0 && direction != face) return true;
		for (int rail = 0; rail < 12; rail++) if ((group & 1 << 6 + rail) != 0) {
			var edge = EdgeStrip.EDGES[rail];
			if (edge[0] == direction || edge[1] == direction
					|| EdgeStrip.axis(edge[0], edge[1]).getAxis() == direction.getAxis()) return true;
		}
		return false;
	}

	private StarwireIslands() {}
}
