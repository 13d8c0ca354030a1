/*
 * Turns one set of upright boxes into a pillar shape for each axis once, at construction, and
 * serves the one matching the AXIS state as both outline and collision shape.
 */
package com.dorrolia.scorchedarchitect.world;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class CivilizationAxisBlock extends RotatedPillarBlock {
	private final VoxelShape[] shapes = new VoxelShape[3];
	public CivilizationAxisBlock(BlockBehaviour.Properties properties, double[][] boxes) {
		super(properties.noOcclusion());
		// Boxes are given for the Y axis as minX, minY, minZ, maxX, maxY, maxZ; for X the x and y
		// bounds swap and for Z the y and z bounds swap, so a box 6 to 10 wide and 0 to 16 tall
		// runs 0 to 16 along x.
		for (var axis : Direction.Axis.values()) {
			VoxelShape shape = Shapes.empty();
			for (double[] box : boxes) {
				VoxelShape part = switch (axis) { case Y -> Block.box(box[0], box[1], box[2], box[3], box[4], box[5]);
					case X -> Block.box(box[1], box[0], box[2], box[4], box[3], box[5]);
					case Z -> Block.box(box[0], box[2], box[1], box[3], box[5], box[4]); };
	            shape = Shapes.or(shape, part);
			}
			// Stored by axis ordinal, which getShape indexes directly.
			shapes[axis.ordinal()] = shape.optimize();
		}
	}
	@Override
	public VoxelShape getShape(BlockState state,
			BlockGetter level, BlockPos pos,
			CollisionContext context) {
		return shapes[state.getValue(AXIS).ordinal()];
	}
	@Override
	public VoxelShape getCollisionShape(
			BlockState state, BlockGetter level,
			BlockPos pos, CollisionContext context) {
		return getShape(state, level, pos, context);
	}
}
