/*
 * Provides a horizontally facing block whose shape is a union of boxes authored for a north-facing
 * block, precomputed for all four facings. getShape picks the rotation from FACING and collision
 * reuses it, while rotate and mirror only change FACING. Subclasses keep the boxes field so their
 * codec can rebuild them with the same geometry.
 */
package com.dorrolia.scorchedarchitect.world;

import com.mojang.serialization.MapCodec;

import java.util.Arrays;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class CivilizationDecorBlock extends HorizontalDirectionalBlock {
	/**
	 * shapes is indexed by clockwise quarter turns from north: 0 north, 1 east, 2 south, 3 west.
	 */
	protected final double[][] boxes; private final VoxelShape[] shapes = new VoxelShape[4];
	public CivilizationDecorBlock(BlockBehaviour.Properties properties, double[][] sourceBoxes) {
		super(properties.noOcclusion());
		// Each box array is cloned, so later changes to the caller's arrays cannot alter what the
		// codec rebuilds with.
		boxes = Arrays.stream(sourceBoxes).map(double[]::clone).toArray(double[][]::new);
		registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
		for (int turn = 0; turn < 4; turn++) {
			VoxelShape shape = Shapes.empty();
			for (double[] source : sourceBoxes) {
				double minX = source[0], minZ = source[2], maxX = source[3], maxZ = source[5];
				// Each pass rotates a quarter turn clockwise about the block centre: a box at x 2
				// to 14, z 0 to 4 becomes x 12 to 16, z 2 to 14 after one turn, and heights stay
				// unchanged.
				for (int i = 0; i < turn; i++) { double old = minX; minX = 16 - maxZ; maxZ = maxX; maxX = 16 - minZ; minZ = old; }
				shape = Shapes.or(shape, Block.box(minX, source[1], minZ, maxX, source[4], maxZ));
			}
			shapes[turn] = shape.optimize();
		}
	}
	private static int turn(Direction facing) { return switch (facing) { case EAST -> 1; case SOUTH -> 2; case WEST -> 3; default -> 0; }; }
	@Override
	protected MapCodec<? extends CivilizationDecorBlock> codec() { return simpleCodec(p -> new CivilizationDecorBlock(p, boxes)); }
	@Override
	protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) { builder.add(FACING); }
	@Override
	public BlockState getStateForPlacement(
			BlockPlaceContext context) {
		// The block faces back toward the placing player.
		return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
	}
	@Override
	public BlockState rotate(BlockState state,
			Rotation rotation) {
		return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
	}
	@Override
	public BlockState mirror(BlockState state,
			Mirror mirror) {
		// A mirror is applied as the rotation it implies for the current facing.
		return rotate(state, mirror.getRotation(state.getValue(FACING)));
	}
	@Override
	public VoxelShape getShape(BlockState state,
			BlockGetter level, BlockPos pos,
			CollisionContext context) {
		return shapes[turn(state.getValue(FACING))];
	}
	@Override
	public VoxelShape getCollisionShape(
			BlockState state, BlockGetter level,
			BlockPos pos, CollisionContext context) {
		return getShape(state, level, pos, context);
	}
}
