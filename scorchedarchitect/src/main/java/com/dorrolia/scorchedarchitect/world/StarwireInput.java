package com.dorrolia.scorchedarchitect.world;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayDeque;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RedstoneWireBlock;
import net.minecraft.world.level.block.state.BlockState;

// Reads ordinary redstone input around a Starwire piece, following nearby
// dust only up to a bounded distance.
final class StarwireInput {
	/**
	 * Can return null; every caller checks for it and skips that position.
	 */
	private static BlockState at(ServerLevel level, BlockPos p) {
		return StarwireEdges.loaded(level, p);
	}

	private static boolean dust(BlockState s) {
		return s != null && s.is(Blocks.REDSTONE_WIRE);
	}

	// Power a dust block gives in the given direction, honouring its side connections.
	private static int wireSignal(BlockState wire, Direction direction) {
		// Dust never powers downward. Sideways it powers only through a side it is connected on.
		if (direction == Direction.DOWN) return 0;
		if (direction != Direction.UP && !wire.getValue(RedstoneWireBlock.PROPERTY_BY_DIRECTION.get(direction.getOpposite())).isConnected())
			return 0;
		return wire.getValue(RedstoneWireBlock.POWER);
	}

	// Signal of at least minimum reaching p, directly or through a conductor;
	// powered dust found on the way is queued instead of being read.
	private static int direct(ServerLevel l, BlockPos p, BlockState state, Direction to, int minimum,
			boolean allowDust, ArrayDeque<Wire> wires, int depth) {
		// Starwire pieces and filters are never read as input sources here.
		if (state == null || state.getBlock() instanceof StarwirePiece
				|| state.getBlock() instanceof StarwireFilter) return 0;
		if (dust(state)) {
			if (allowDust && wireSignal(state, to) > 0) wires.add(new Wire(p, depth));
			return 0;
		}
		int amount = state.getSignal(l, p, to);
		// Dust loses one level per block. A source found at dust depth k therefore needs at least
		// k + 1 to reach back; at depth 2 it needs 3.
		if (amount >= minimum) return amount;
		// Only a conductor passes on the signals of the blocks around it.
		if (!state.isRedstoneConductor(l, p)) return 0;
		for (var d : Direction.values()) {
			var q = p.relative(d); var src = at(l, q);
			if (src == null || src.getBlock() instanceof StarwirePiece) continue;
			if (dust(src)) {
				if (allowDust && wireSignal(src, d) > 0) wires.add(new Wire(q, depth));
			} else {
				// Through a conductor only direct signals count.
				amount = src.getDirectSignal(l, q, d);
				if (amount >= minimum) return amount;
			}
		}
		return 0;
	}

	/**
	 * Returns 0 for no input, 1 for input beside the piece and 2 for input reached through dust.
	 * Emitters found next to that dust are added to feeds.
	 */
	static int sample(ServerLevel l, BlockPos p, LongOpenHashSet feeds, StarwirePiece.Ink ink, int component) {
		var wires = new ArrayDeque<Wire>();
		var hereState = at(l, p);
		// A covered piece also reads the signal of the block it sits in.
		if (StarwireCover.at(l, p) != null) {
			var nativeState = l.getBlockState(p);
			for (var d : Direction.values())
				if (StarwireIslands.reachesFace(component, d)
						&& StarwireCover.nativeSignal(nativeState, l, p, d) > 0) return 1;
		}
		var ports = hereState != null && hereState.getBlock() instanceof StarwireAssembly
				&& StarwireCover.entity(l, p) instanceof StarwireAssembly.Parts parts ? parts : null;
		// A fixture in the assembly powers it through any open port.
		if (ports != null && !ports.fixture().isAir())
			for (var d : Direction.values())
				if (ports.fixture().getSignal(l, p, d) > 0 && ports.port(ink, d)) return 1;
		for (var d : Direction.values()) {
			if (!StarwireIslands.reachesFace(component, d) || StarwirePorts.closed(l, p, ink, d)
					|| ports != null && !ports.port(ink, d)) continue;
			var q = p.relative(d);
			if (direct(l, q, at(l, q), d, 1, true, wires, 0) > 0) return 1;
		}
		if (wires.isEmpty()) return 0;
		// Walk the queued dust breadth-first, at most 15 steps, looking for a
		// source strong enough to reach back.
		var seen = new LongOpenHashSet();
		while (!wires.isEmpty()) {
			var job = wires.remove(); var here = job.pos();
			int depth = job.distance();
			// The seen set visits each dust block once. Signal never exceeds 15, so depth 15
			// cannot reach back.
			if (depth >= 15 || !seen.add(here.asLong())) continue;
			for (var d : Direction.values()) {
				var q = here.relative(d); var state = at(l, q);
				if (state != null && state.getBlock() instanceof StarwirePiece
						&& !q.equals(p)) StarwireNetworks.emitters(l, q, state, d.getOpposite(), feeds);
				if (direct(l, q, state, d, depth + 1, false, wires, depth) > 0) return 2;
				// Dust at depth 14 queues nothing more, because anything it queued would be
				// dropped at depth 15.
				if (!d.getAxis().isHorizontal() || state == null || depth == 14) continue;
				// Dust continues level, steps up over a conductor when nothing
				// solid is above, or steps down past a non-conductor.
				if (dust(state)) wires.add(new Wire(q, depth + 1));
				else if (state.isRedstoneConductor(l, q)) {
					// A null block above the current dust also stops the step up.
					var over = at(l, here.above()); if (over != null && !over.isRedstoneConductor(l, here.above())
							&& dust(at(l, q.above()))) wires.add(new Wire(q.above(), depth + 1));
				} else if (dust(at(l, q.below()))) wires.add(new Wire(q.below(), depth + 1));
			}
		}
		return 0;
	}

	private record Wire(BlockPos pos, int distance) {}

	private StarwireInput() {}
}
