/*
 * Defines a block that lies along one of the twelve edges of its cell and stores which edge it is,
 * plus one tip value for each end. Placement either continues an existing rail or picks the edge
 * from the mounting face and the click point. connect then asks StarwireRail for both tip values,
 * and every shape update repeats that. The outline is built from edge-relative boxes and cached in
 * a static map shared by all instances, while collision ignores the tips. On the server,
 * placement, removal and non-starwire neighbour changes are reported to StarwireNetworks.
 */
package com.dorrolia.scorchedarchitect.world;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.function.UnaryOperator;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.redstone.Orientation;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A strip laid along one of a block's twelve edges, with a tip state stored
 * for each of its two ends.
 */
public final class EdgeStrip extends Block implements StarwirePiece {
	/**
	 * Index into EDGES; A and B hold the tips at the low and high coordinate ends along the
	 * direction the edge runs.
	 */
	static final IntegerProperty EDGE = IntegerProperty.create("edge", 0, 11);
	static final IntegerProperty A = IntegerProperty.create("feed_a", 0, 11);
	static final IntegerProperty B = IntegerProperty.create("feed_b", 0, 11);
	/**
	 * This order fixes the numbering of EDGES, so reordering it would change the meaning of stored
	 * EDGE values.
	 */
	static final Direction[] DIR = { Direction.DOWN, Direction.UP, Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST };
	static final Direction[][] EDGES = new Direction[12][2];

	static {
		// Of the 15 ordered pairs, the 3 that share an axis are skipped, which fills exactly 12
		// slots: 0 is DOWN+NORTH, 3 is DOWN+EAST, 8 is NORTH+WEST and 11 is SOUTH+EAST.
		for (int i = 0, k = 0; i < 6; i++) {
			for (int j = i + 1; j < 6; j++) {
				if (DIR[i].getAxis() != DIR[j].getAxis()) EDGES[k++] = new Direction[] { DIR[i], DIR[j] };
			}
		}
	}

	private final Ink ink;
	private final boolean inverted;
	private final boolean smooth;

	@Override
	public Ink ink() {
		return ink;
	}

	@Override
	public boolean inverted() {
		return inverted;
	}

	@Override
	public boolean smooth() {
		return smooth;
	}

	EdgeStrip(BlockBehaviour.Properties props, Ink ink, boolean inverted) {
		this(props, ink, inverted, false);
	}

	EdgeStrip(BlockBehaviour.Properties props, Ink ink, boolean inverted, boolean smooth) {
		super(props);
		this.smooth = smooth;
		this.ink = ink;
		this.inverted = inverted;
		// With LIT set to the opposite of inverted, getSignal gives 0 for the default state.
		registerDefaultState(defaultBlockState().setValue(EDGE, 0).setValue(A, 0).setValue(B, 0).setValue(LIT, !inverted));
	}

	@Override
	protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
		builder.add(EDGE, A, B, LIT);
	}

	/**
	 * Returns the positive direction of the axis neither side uses, which is the axis the edge
	 * runs along; UP+WEST uses Y and X, so the result is SOUTH.
	 */
	static Direction axis(Direction a, Direction b) {
		if (a.getAxis() != Direction.Axis.X && b.getAxis() != Direction.Axis.X) return Direction.EAST;
		if (a.getAxis() != Direction.Axis.Y && b.getAxis() != Direction.Axis.Y) return Direction.UP;
		return Direction.SOUTH;
	}

	static boolean hasSide(BlockState state, Direction side) {
		Direction[] pair = EDGES[state.getValue(EDGE)];
		return pair[0] == side || pair[1] == side;
	}

	/**
	 * Matches the pair in either order; two sides on the same axis have no edge and throw.
	 */
	static int edge(Direction a, Direction b) {
		for (int i = 0; i < 12; i++) {
			if (EDGES[i][0] == a && EDGES[i][1] == b || EDGES[i][0] == b && EDGES[i][1] == a) return i;
		}
		throw new IllegalArgumentException("Parallel seam supports");
	}

	@Override
	public BlockState getStateForPlacement(BlockPlaceContext context) {
		BlockPos pos = context.getClickedPos();
		// A non-negative result is used directly as the edge index, and the click position is then
		// ignored.
		int extension = StarwirePartItem.continuedRail(context);
		if (extension >= 0) return connect(defaultBlockState().setValue(EDGE, extension), context.getLevel(), pos);
		Direction support = StarwirePartItem.mount(context).getOpposite();
		// Among the sides off the support's axis, the one nearest the click
		// becomes the edge's second side.
		Direction other = null;
		Vec3 hit = context.getClickLocation();
		// Click position inside the cell, in the range 0 to 1, indexed by axis ordinal (X, Y, Z).
		double[] local = { hit.x - pos.getX(), hit.y - pos.getY(), hit.z - pos.getZ() };
		double best = Double.POSITIVE_INFINITY;
		for (Direction d : DIR) {
			if (d.getAxis() == support.getAxis()) continue;
			double f = local[d.getAxis().ordinal()];
			// Distance from the click to that face. With support DOWN and local (0.2, 0.1, 0.6),
			// NORTH gives 0.6, SOUTH 0.4, WEST 0.2 and EAST 0.8, so WEST wins and the edge is 2.
			double distance = d.getAxisDirection() == Direction.AxisDirection.NEGATIVE ? f : 1 - f;
			if (distance < best) {
				best = distance;
				other = d;
			}
		}
		return connect(defaultBlockState().setValue(EDGE, edge(support, other)), context.getLevel(), pos);
	}

	@Override
	public boolean canBeReplaced(BlockState state, BlockPlaceContext context) {
		return StarwirePartItem.matches(state, context);
	}

	/** Recomputes both tip states from the surrounding blocks. */
	BlockState connect(BlockState state, BlockGetter level, BlockPos pos) {
		return connect(state, level, pos, StarwireAssembly.colorMask(level, pos, level.getBlockState(pos), ink));
	}

	BlockState connect(BlockState state, BlockGetter level, BlockPos pos, long local) {
		int index = state.getValue(EDGE);
		// Tip 0 is the low end and tip 1 the high end; each end's current value is passed in along
		// with the colour mask.
		int low = StarwireRail.tip(level, pos, index, 0, local, ink, state.getValue(A));
		int high = StarwireRail.tip(level, pos, index, 1, local, ink, state.getValue(B));
		return state.setValue(A, low).setValue(B, high);
	}

	/** Sets both tips to state 1. */
	static BlockState joinedFrame(BlockState state) {
		return state.setValue(A, 1).setValue(B, 1);
	}

	static int lowTip(BlockState state) {
		return state.getValue(A);
	}

	static int highTip(BlockState state) {
		return state.getValue(B);
	}

	@Override
	public BlockState updateShape(BlockState state, LevelReader level, ScheduledTickAccess ticks, BlockPos pos, Direction side, BlockPos other, BlockState neighbor,
	                              RandomSource random) {
		// Which neighbour changed is ignored, and both tips are recomputed from scratch.
		return connect(state, level, pos);
	}

	@Override
	public BlockState rotate(BlockState state, Rotation rotation) {
		return transform(state, rotation::rotate);
	}

	@Override
	public BlockState mirror(BlockState state, Mirror mirror) {
		return transform(state, mirror::mirror);
	}

	/**
	 * Rotating DOWN+NORTH (edge 0, running EAST) by 180 degrees gives DOWN+SOUTH (edge 1, also
	 * running EAST), but EAST itself maps to WEST, so reverse is true and A and B trade values.
	 */
	private BlockState transform(BlockState state, UnaryOperator<Direction> transform) {
		Direction[] pair = EDGES[state.getValue(EDGE)];
		Direction a = transform.apply(pair[0]);
		Direction b = transform.apply(pair[1]);
		int next = edge(a, b);
		// When the transform reverses the direction along the edge, the low and
		// high tips swap.
		boolean reverse = transform.apply(axis(pair[0], pair[1])) != axis(a, b);
		int low = state.getValue(A);
		int high = state.getValue(B);
		return state.setValue(EDGE, next).setValue(A, reverse ? high : low).setValue(B, reverse ? low : high);
	}

	/**
	 * Static, so the key must encode everything the shape depends on, including smooth.
	 */
	private static final ConcurrentMap<Integer, VoxelShape> SHAPES = new ConcurrentHashMap<>();
	private static final VoxelShape[] WALKING_RAILS = new VoxelShape[12];

	static {
		for (int i = 0; i < EDGES.length; i++) {
			Direction[] pair = EDGES[i];
			// The same plain 3.5 by 3.5 bar as the smooth spine, running the full length of the
			// edge.
			WALKING_RAILS[i] = box(pair[0], pair[1], 0, 3.5, 0, 3.5, 0, 16);
		}
	}

	/** Stepped elbow bands: start and end off the first side, and width off the second. */
	private static final double[][] CORNER_SECTION = {
			{ 0, 1.0, 3.5 }, { 1.0, 1.5, 3.2 }, { 1.5, 2.8, 2.8 }, { 2.8, 3.2, 1.5 }, { 3.2, 3.5, 1.0 }
	};

	@Override
	public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
		int edge = state.getValue(EDGE);
		// Tip values fold into four shape classes: 8 and above act as 1, and the rest keep their
		// low two bits, so 6 draws as 2 and 7 as 3.
		int low = lowTip(state) >= 8 ? 1 : lowTip(state) & 3;
		int high = highTip(state) >= 8 ? 1 : highTip(state) & 3;
		// Each part stays within its radix, so keys are unique; edge 5, low 2, high 0, not smooth
		// gives ((5*4+2)*4+0)*2 = 176.
		int key = ((edge * 4 + low) * 4 + high) * 2 + (smooth ? 1 : 0);
		return SHAPES.computeIfAbsent(key, k -> {
			Direction[] pair = EDGES[edge];
			// The non-smooth spine is a union of nested rectangles whose stepped corner follows
			// the same widths as CORNER_SECTION.
			VoxelShape spine = smooth ? box(pair[0], pair[1], 0, 3.5, 0, 3.5, 0, 16)
					: Shapes.or(box(pair[0], pair[1], 0, 2.8, 0, 2.8, 0, 16),
					new VoxelShape[] { box(pair[0], pair[1], 0, 3.2, 0, 1.5, 0, 16), box(pair[0], pair[1], 0, 1.5, 0, 3.2, 0, 16),
							box(pair[0], pair[1], 0, 3.5, 0, 1.0, 0, 16), box(pair[0], pair[1], 0, 1.0, 0, 3.5, 0, 16) });
			return Shapes.or(spine, elbowShape(pair, low, false, smooth), elbowShape(pair, high, true, smooth));
		});
	}

	/** Collision leaves out the elbows and uses the plain rail. */
	@Override
	public VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
		return WALKING_RAILS[state.getValue(EDGE)];
	}

	/**
	 * The extra shape past a tip in state 2 or 3: one box when smooth, stepped
	 * bands otherwise. Other tip states add nothing.
	 */
	private static VoxelShape elbowShape(Direction[] pair, int tip, boolean high, boolean smooth) {
		if (tip != 2 && tip != 3) return Shapes.empty();
		// Tip 2 measures the bands from the first side of the pair and tip 3 from the second,
		// mirroring the elbow across the edge.
		Direction a = pair[tip - 2];
		Direction b = pair[3 - tip];
		if (smooth) {
			return box(a, b, 0, 3.5, 0, 3.5, high ? 16 : -3.5, high ? 19.5 : 0);
		}
		VoxelShape shape = Shapes.empty();
		for (double[] band : CORNER_SECTION) {
			double width = band[2];
			// The elbow reaches outside the cell along the edge axis; the band {1.5, 2.8, 2.8} on
			// a high tip spans 16 to 18.8 there.
			shape = Shapes.or(shape, box(a, b, band[0], band[1], 0, width, high ? 16 : -width, high ? 16 + width : 0));
		}
		return shape;
	}

	/** A box given as offsets from sides a and b plus a range along the third axis, mapped to block coordinates. */
	private static VoxelShape box(Direction a, Direction b, double a0, double a1, double b0, double b1, double t0, double t1) {
		double[] lo = { t0, t0, t0 };
		double[] hi = { t1, t1, t1 };
		int i = a.getAxis().ordinal();
		int j = b.getAxis().ordinal();
		boolean af = a.getAxisDirection() == Direction.AxisDirection.POSITIVE;
		boolean bf = b.getAxisDirection() == Direction.AxisDirection.POSITIVE;
		// Offsets from a positive face count down from 16. For a = UP and a range of 0 to 3.5, the
		// box covers y from 12.5 to 16; the third axis keeps t0 to t1.
		lo[i] = af ? 16 - a1 : a0;
		hi[i] = af ? 16 - a0 : a1;
		lo[j] = bf ? 16 - b1 : b0;
		hi[j] = bf ? 16 - b0 : b1;
		return Block.box(lo[0], lo[1], lo[2], hi[0], hi[1], hi[2]);
	}

	@Override
	public void updateIndirectNeighbourShapes(BlockState state, LevelAccessor level, BlockPos pos, int flags, int limit) {
		// A limit of zero or less, or a client-side level, skips both calls.
		if (limit <= 0 || !(level instanceof ServerLevel server)) return;
		StarwireNetworks.checkLoaded(server, pos);
		StarwireEdges.updateDiagonals(server, pos);
	}

	@Override
	public boolean isSignalSource(BlockState state) {
		return true;
	}

	@Override
	public int getSignal(BlockState state, BlockGetter world, BlockPos pos, Direction side) {
		// Emits 15 when LIT equals inverted and 0 otherwise, on every side.
		return state.getValue(LIT) == inverted() ? 15 : 0;
	}

	/** Only changes from blocks that are not starwire pieces notify the network. */
	@Override
	public void neighborChanged(BlockState state, Level level, BlockPos pos, Block sourceBlock, Orientation orientation, boolean movedByPiston) {
		if (level instanceof ServerLevel server && !(sourceBlock instanceof StarwirePiece)) StarwireNetworks.changed(server, pos, false);
	}

	@Override
	public void onPlace(BlockState state, Level level, BlockPos pos, BlockState old, boolean movedByPiston) {
		super.onPlace(state, level, pos, old, movedByPiston);
		// Only a change of block, not of state alone, is reported, so tip updates to an existing
		// strip do not trigger it.
		if (level instanceof ServerLevel server && old.getBlock() != state.getBlock()) StarwireNetworks.changed(server, pos, true);
	}

	@Override
	public void affectNeighborsAfterRemoval(BlockState state, ServerLevel level, BlockPos pos, boolean movedByPiston) {
		super.affectNeighborsAfterRemoval(state, level, pos, movedByPiston);
		// Runs after the superclass step and reports the removal on every call, unlike onPlace.
		StarwireNetworks.changed(level, pos, true);
	}
}
