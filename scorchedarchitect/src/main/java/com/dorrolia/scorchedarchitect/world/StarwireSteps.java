/*
 * Works out where an inlay arm on a block whose mount may not fill the block can carry on to a
 * face with the same normal and ink in a nearby block, and records each such link as a Step or
 * each cut-short arm end as a Trim. All positions are integers in 320ths of a block: at() measures
 * a mount boundary along a direction, and offset() shifts between blocks. target() holds the
 * shared matching rules. route, needed and touches only ask it questions, while collect and trims
 * build records that trimShape and without then apply to a part's shape and state. The fit checks
 * at the end compare mount boundaries of two positions for strips and rails.
 */
package com.dorrolia.scorchedarchitect.world;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.BooleanOp;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Connections between inlay faces with the same normal where at least one side sits on a non-full mount. */
public final class StarwireSteps {
	private StarwireSteps() {
	}

	/** One arm of an inlay that steps onto a neighboring face. */
	public record Step(BlockState state, Direction arm, int center, int edge, int base, int rise,
					   int crossLo, int crossHi, int seamLo, int seamHi) {
	}

	/** An arm end cut short where it meets a perpendicular inlay in a neighboring assembly. */
	public record Trim(BlockState state, Direction arm, int edge) {
	}

	/**
	 * A match found by target: the neighbor, the meeting point along the arm, the difference in
	 * base height, and the cross-axis span the joint may use, all in 320ths in the searching
	 * block's frame.
	 */
	private record Target(BlockPos pos, int edge, int rise, int crossLo, int crossHi) {
	}

	/**
	 * A block with no assembly entity counts as a full mount.
	 */
	static StarwireMount mount(BlockGetter world, BlockPos pos) {
		return StarwireCover.entity(world, pos) instanceof StarwireAssembly.Parts parts
			? parts.mount() : StarwireMount.FULL;
	}

	private static int sign(Direction dir) {
		return dir.getAxisDirection() == Direction.AxisDirection.POSITIVE ? 1 : -1;
	}

	/**
	 * For a positive dir the fraction is passed through and the scaled result used as is. For a
	 * negative dir the fraction is mirrored and the result subtracted from 320, so in both cases
	 * fraction 0 is the side dir starts from and larger results lie farther along dir.
	 */
	private static int at(StarwireMount mount, Direction dir, double fraction) {
		int n = Math.round(mount.at(dir.getAxis().ordinal(),
			sign(dir) > 0 ? fraction : 1.0 - fraction) * 320.0f);
		return sign(dir) > 0 ? n : 320 - n;
	}

	/** How much farther `to` lies on the positive side of `dir`, in 320ths of a block. */
	private static int offset(BlockPos from, BlockPos to, Direction dir) {
		// Dot product of the block delta with dir's unit step, scaled to 320ths; with to one block
		// east of from, EAST gives 320 and WEST gives -320.
		return 320 * ((to.getX() - from.getX()) * dir.getStepX()
			+ (to.getY() - from.getY()) * dir.getStepY()
			+ (to.getZ() - from.getZ()) * dir.getStepZ());
	}

	/**
	 * An assembly must list the normal in its mask for this ink; a lone block must be a surface
	 * inlay with the same ink and normal. A null from loaded gives false.
	 */
	private static boolean face(BlockGetter world, BlockPos pos, Direction normal, StarwirePiece.Ink ink) {
		BlockState state = StarwireEdges.loaded(world, pos);
		if (state == null) return false;
		if (state.getBlock() instanceof StarwireAssembly)
			return StarwireAssembly.hasFace(StarwireAssembly.colorMask(world, pos, state, ink), normal);
		return StellarInlay.surface(state) && ((StarwirePiece) state.getBlock()).ink() == ink
			&& StellarInlay.normal(state) == normal;
	}

	private static Target target(BlockGetter world, BlockPos pos, Direction normal, Direction arm,
								  StarwirePiece.Ink ink, BlockPos neighbor) {
		StarwireMount ours = mount(world, pos), theirs = mount(world, neighbor);
		// Two mounts that both have code 0 never produce a step.
		if (ours.code() == 0 && theirs.code() == 0)
			return null;
		if (!face(world, neighbor, normal, ink) || !StarwirePorts.allows(world, pos, neighbor, ink))
			return null;
		// The neighbor's port facing back toward pos must also be open.
		if (StarwirePorts.closed(world, neighbor, ink, arm.getOpposite()))
			return null;

		Direction cross = EdgeStrip.axis(normal, arm);
		int shift = offset(pos, neighbor, cross);
		// Overlap of the two mounts across the arm, with the neighbor's span shifted into our
		// frame; for example ours at 0..320 and theirs shifted to 160..480 give lo 160, hi 320 and
		// middle 240.
		int lo = Math.max(at(ours, cross, 0), shift + at(theirs, cross, 0));
		int hi = Math.min(at(ours, cross, 1), shift + at(theirs, cross, 1));
		if (hi <= lo)
			return null;
		int middle = (lo + hi) / 2;
		// The joint takes the narrower of the two 0.3125..0.6875 strip bands, halved and capped at
		// half the overlap, so crossLo..crossHi stays centered on the overlap and inside it.
		int half = Math.min(at(ours, cross, 0.6875) - at(ours, cross, 0.3125),
			at(theirs, cross, 0.6875) - at(theirs, cross, 0.3125)) / 2;
		half = Math.min(half, (hi - lo) / 2);

		// start is our arm's midpoint and end is the neighbor's midpoint in our frame; a neighbor
		// whose midpoint lies behind ours cannot be reached.
		int start = at(ours, arm, 0.5), end = offset(pos, neighbor, arm) + at(theirs, arm, 0.5);
		if (end < start)
			return null;
		int ourEdge = at(ours, arm, 1), theirEdge = offset(pos, neighbor, arm) + at(theirs, arm, 0);
		int edge;
		// A neighbor straight along or against the normal shares our column, so the joint goes
		// where a mount stops short of the block boundary. That is our far edge if it lies inside
		// the block and end reaches it, otherwise their near edge if it is above 0 and start
		// reaches it. Any other neighbor needs the two edges to coincide exactly.
		if (neighbor.equals(pos.relative(normal)) || neighbor.equals(pos.relative(normal.getOpposite()))) {
			if (ourEdge < 320 && end >= ourEdge)
				edge = ourEdge;
			else if (theirEdge > 0 && start <= theirEdge)
				edge = theirEdge;
			else
				return null;
		} else if (ourEdge == theirEdge)
			edge = ourEdge;
		else
			return null;
		// Neighbor's base minus ours along the normal, so a positive rise is a step up; more than
		// one block apart, or a joint outside start..end, gives no target.
		int rise = offset(pos, neighbor, normal) + at(theirs, normal, 0) - at(ours, normal, 0);
		if (Math.abs(rise) > 320 || edge < start || edge > end)
			return null;
		return new Target(neighbor, edge, rise, middle - half, middle + half);
	}

	private static Target target(BlockGetter world, BlockPos pos, Direction normal, Direction arm,
								  StarwirePiece.Ink ink) {
		// Candidates in priority order: straight ahead, ahead and one block along the normal,
		// ahead and one block against it, then directly along and against the normal. The first
		// match wins.
		for (BlockPos neighbor : new BlockPos[]{
			pos.relative(arm), pos.relative(arm).relative(normal),
			pos.relative(arm).relative(normal.getOpposite()),
			pos.relative(normal), pos.relative(normal.getOpposite())}) {
			Target wanted = target(world, pos, normal, arm, ink, neighbor);
			if (wanted != null)
				return wanted;
		}
		return null;
	}

	/**
	 * @return -1 when no matching face lies ahead, 0 when a face lies ahead but cannot be reached,
	 *         1 for a flush step, 2 for a step down and 3 for a step up.
	 */
	static int route(BlockGetter world, BlockPos pos, Direction normal, Direction arm,
						StarwirePiece.Ink ink) {
		Target wanted = target(world, pos, normal, arm, ink);
		if (wanted != null)
			return wanted.rise > 0 ? 3 : wanted.rise < 0 ? 2 : 1;
		// With no target, only the three positions ahead are checked for a matching face, with no
		// port or geometry tests, to tell an unreachable face (0) from none (-1).
		for (BlockPos neighbor : new BlockPos[]{
			pos.relative(arm), pos.relative(arm).relative(normal),
			pos.relative(arm).relative(normal.getOpposite())}) {
			if ((mount(world, pos).code() != 0 || mount(world, neighbor).code() != 0)
				&& face(world, neighbor, normal, ink))
				return 0;
		}
		return -1;
	}

	/**
	 * Unlike collect, this does not look at the state's port slots; any tangent arm with a target
	 * is enough.
	 */
	static boolean needed(BlockGetter world, BlockPos pos, BlockState state) {
		Direction normal = StellarInlay.normal(state);
		StarwirePiece.Ink ink = ((StarwirePiece) state.getBlock()).ink();
		for (Direction arm : StarwirePanel.tangents(normal))
			if (target(world, pos, normal, arm, ink) != null)
				return true;
		return false;
	}

	/**
	 * Returns null when the rule does not apply: either state is not a surface inlay, the normals
	 * differ, or both mounts have code 0. Otherwise it is true only if some tangent arm of state
	 * reaches exactly this neighbor.
	 */
	static Boolean touches(BlockGetter world, BlockPos pos, BlockState state, BlockPos neighbor,
							BlockState other, StarwirePiece.Ink ink) {
		if (!StellarInlay.surface(state) || !StellarInlay.surface(other)
			|| StellarInlay.normal(state) != StellarInlay.normal(other)
			|| mount(world, pos).code() == 0 && mount(world, neighbor).code() == 0)
			return null;
		Direction normal = StellarInlay.normal(state);
		for (Direction arm : StarwirePanel.tangents(normal)) {
			if (target(world, pos, normal, arm, ink, neighbor) != null)
				return true;
		}
		return false;
	}

	/** Steps for every open port of each inlay in the assembly that reaches a neighboring face. */
	static List<Step> collect(StarwireAssembly.Parts parts) {
		List<Step> result = new ArrayList<>();
		for (BlockState state : parts.models()) {
			if (!(state.getBlock() instanceof StellarInlay)) continue;
			Direction normal = StellarInlay.normal(state);
			Direction[] arms = StellarInlay.sides(state);
			StarwirePiece.Ink ink = ((StarwirePiece) state.getBlock()).ink();
			StarwireMount partMount = parts.mount();
			for (int slot = 0; slot < 4; slot++) {
				// Slots 0 to 3 index the arms from StellarInlay.sides; closed slots get no step.
				if (StellarInlay.port(state, slot) == 0) continue;
				Direction arm = arms[slot];
				Target wanted = target(parts.getLevel(), parts.getBlockPos(), normal, arm, ink);
				if (wanted == null) continue;
				Direction cross = EdgeStrip.axis(normal, arm);
				// center, base and the 0.3125..0.6875 band describe our own strip; edge, rise and
				// the seam band come from the matched target.
				result.add(new Step(state, arm, at(partMount, arm, 0.5), wanted.edge,
					at(partMount, normal, 0), wanted.rise,
					at(partMount, cross, 0.3125), at(partMount, cross, 0.6875),
					wanted.crossLo, wanted.crossHi));
			}
		}
		return List.copyOf(result);
	}

	/** Arm ends that meet a perpendicular inlay of the same ink whose port points back along the normal. */
	static List<Trim> trims(StarwireAssembly.Parts parts) {
		ArrayList<Trim> result = new ArrayList<>();
		Level world = parts.getLevel();
		BlockPos pos = parts.getBlockPos();
		StarwireMount partMount = parts.mount();
		for (BlockState state : parts.models()) {
			if (!(state.getBlock() instanceof StellarInlay piece)) continue;
			Direction normal = StellarInlay.normal(state);
			for (Direction arm : StarwirePanel.tangents(normal)) {
				Direction cross = EdgeStrip.axis(normal, arm);
				// Candidate assemblies: this block, the one against the normal, and the one
				// against the normal and ahead along the arm.
				for (BlockPos neighbor : new BlockPos[]{pos, pos.relative(normal.getOpposite()),
					pos.relative(normal.getOpposite()).relative(arm)}) {
					if (!(StarwireCover.entity(world, neighbor) instanceof StarwireAssembly.Parts other))
						continue;
					StarwireMount otherMount = other.mount();
					// Go on only if at least one mount has a nonzero code, the ports allow the
					// link, our base meets the other mount's top, and both mounts share the same
					// cross-axis midpoint.
					if (partMount.code() == 0 && otherMount.code() == 0
						|| !StarwirePorts.allows(world, pos, neighbor, piece.ink())
						|| at(partMount, normal, 0) != offset(pos, neighbor, normal) + at(otherMount, normal, 1)
						|| at(partMount, cross, 0.5) != offset(pos, neighbor, cross) + at(otherMount, cross, 0.5))
						continue;
					// The other mount's near face along the arm must lie between our arm's
					// midpoint and our far edge to cut the arm.
					int edge = offset(pos, neighbor, arm) + at(otherMount, arm, 0);
					if (edge < at(partMount, arm, 0.5) || edge > at(partMount, arm, 1))
						continue;
					// A cut needs an inlay of our ink whose normal runs along our arm and that has
					// an open port on the side equal to our normal.
					for (BlockState otherState : other.models()) {
						if (!(otherState.getBlock() instanceof StellarInlay inlay)
							|| inlay.ink() != piece.ink() || StellarInlay.normal(otherState) != arm)
							continue;
						Direction[] sides = StellarInlay.sides(otherState);
						for (int slot = 0; slot < 4; slot++) {
							if (sides[slot] != normal || StellarInlay.port(otherState, slot) == 0)
								continue;
							Trim trim = new Trim(state, arm, edge);
							// Records compare by value, so a cut found through several candidates
							// or ports is kept once.
							if (!result.contains(trim))
								result.add(trim);
						}
					}
				}
			}
		}
		return List.copyOf(result);
	}

	static VoxelShape trimShape(VoxelShape shape, BlockState state, List<Trim> trims, List<Step> steps) {
		// Step-downs (rise below 0) are cut at their edge just like trims.
		ArrayList<Trim> caps = new ArrayList<>(trims);
		for (Step step : steps)
			if (step.rise < 0)
				caps.add(new Trim(step.state, step.arm, step.edge));
		for (Trim trim : caps) {
			if (trim.state != state) continue;
			// The -2..3 box leaves the other axes uncut. On the arm axis the bound is edge plus
			// 50/320: a positive arm with edge 320 gets hi 370/320, and a negative arm is mirrored
			// back, so lo is -50/320.
			double[] lo = {-2, -2, -2}, hi = {3, 3, 3};
			int axis = trim.arm.getAxis().ordinal();
			if (sign(trim.arm) > 0)
				hi[axis] = (trim.edge + 50) / 320.0;
			else
				lo[axis] = (320 - trim.edge - 50) / 320.0;
			shape = Shapes.join(shape, Shapes.box(lo[0], lo[1], lo[2], hi[0], hi[1], hi[2]), BooleanOp.AND);
		}
		return shape;
	}

	static BlockState without(BlockState state, List<Step> steps) {
		if (!(state.getBlock() instanceof StellarInlay)) return state;
		// Steps are matched by identity against the unchanged state, because state changes with
		// each removed arm and would stop matching later steps.
		BlockState original = state;
		Direction[] arms = StellarInlay.sides(state);
		for (Step step : steps)
			if (step.state == original)
				for (int slot = 0; slot < 4; slot++)
					if (arms[slot] == step.arm)
						state = StellarInlay.withoutArm(state, slot);
		return state;
	}

	static boolean crossFits(BlockGetter world, BlockPos pos, Direction normal,
							  BlockPos neighbor, Direction other) {
		// Parallel directions leave no cross offset; otherwise both mounts' cross-axis midpoints
		// must coincide in our frame.
		if (normal.getAxis() == other.getAxis())
			return true;
		Direction cross = EdgeStrip.axis(normal, other);
		return at(mount(world, pos), cross, 0.5)
			== offset(pos, neighbor, cross) + at(mount(world, neighbor), cross, 0.5);
	}

	/** Requires flush strip planes and a cross-axis overlap between the two mounts. */
	static boolean edgeFits(BlockGetter world, BlockPos pos, Direction normal, Direction arm,
							 BlockPos neighbor, int rail) {
		StarwireMount ours = mount(world, pos), theirs = mount(world, neighbor);
		if (ours.code() == 0 && theirs.code() == 0)
			return true;
		Direction[] pair = EdgeStrip.EDGES[rail];
		// floor holds when the rail runs along the face opposite the normal; our base must then
		// match the neighbor's base, otherwise the neighbor's top.
		boolean floor = pair[0] == normal.getOpposite() || pair[1] == normal.getOpposite();
		if (at(ours, normal, 0) != offset(pos, neighbor, normal) + at(theirs, normal, floor ? 0 : 1))
			return false;
		// Our far edge along the arm must touch their near edge, and our 0.3125..0.6875 strip band
		// must lie within their cross span.
		if (at(ours, arm, 1) != offset(pos, neighbor, arm) + at(theirs, arm, 0))
			return false;
		Direction cross = EdgeStrip.axis(normal, arm);
		int shift = offset(pos, neighbor, cross);
		return at(ours, cross, 0.3125) >= shift + at(theirs, cross, 0)
			&& at(ours, cross, 0.6875) <= shift + at(theirs, cross, 1);
	}

	/** Compares two mounted vertices in world space within a small tolerance. */
	static boolean sameVertex(BlockGetter world, BlockPos pos, int vertex,
							   BlockPos neighbor, int otherVertex) {
		StarwireMount ours = mount(world, pos), theirs = mount(world, neighbor);
		// Bit axis of each vertex index picks the low or high corner on that axis; for example
		// vertex 5 is high on x and z and low on y. The block delta moves the neighbor's corner
		// into our frame.
		for (int axis = 0; axis < 3; axis++) {
			int shift = axis == 0 ? neighbor.getX() - pos.getX()
				: axis == 1 ? neighbor.getY() - pos.getY() : neighbor.getZ() - pos.getZ();
			if (Math.abs(ours.at(axis, vertex >> axis & 1) - shift
				- theirs.at(axis, otherVertex >> axis & 1)) > 1.0e-5)
				return false;
		}
		return true;
	}

	static boolean meetsVertex(BlockGetter world, BlockPos pos, int vertex,
								BlockPos neighbor, int rail) {
		// True if our vertex coincides with either end of the rail in the neighbor.
		return sameVertex(world, pos, vertex, neighbor, StarwireRail.vertex(rail, 0))
			|| sameVertex(world, pos, vertex, neighbor, StarwireRail.vertex(rail, 1));
	}
}
