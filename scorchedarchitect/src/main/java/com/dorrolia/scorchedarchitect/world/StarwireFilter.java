/*
 * Stores a six-bit set of inks in CHANNELS and lets a player flip one ink at a time by clicking a
 * cell of the top face. On the server, switchAt checks interaction rights, maps the hit point to a
 * cell, toggles that ink's bit, writes the new state through StarwireCover.setWire, asks
 * StarwireNetworks to recheck all six neighbours, then plays a click and reports the result.
 * passes reads the same bit, so other code can test whether an ink gets through.
 */
package com.dorrolia.scorchedarchitect.world;

import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class StarwireFilter extends Block {
	/**
	 * One bit per ink, so 0..63 covers the six inks the 3x2 grid can select; 0 lets no ink
	 * through.
	 */
	static final IntegerProperty CHANNELS = IntegerProperty.create("channels", 0, 63);

	public StarwireFilter(BlockBehaviour.Properties properties) {
		super(properties.noOcclusion());
		registerDefaultState(defaultBlockState().setValue(CHANNELS, 0));
	}

	@Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
		builder.add(CHANNELS);
	}

	/**
	 * Three stacked slabs, each slightly inset, reaching 6.5/16 of a block high.
	 */
	private static final VoxelShape BODY = Shapes.or(
			Block.box(0, 0, 0, 16, 2, 16),
			Block.box(0.5, 2, 0.5, 15.5, 4.5, 15.5),
			Block.box(1, 4.5, 1, 15, 6.5, 15));

	@Override public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
		return BODY;
	}

	@Override public InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
		return switchAt(level, pos, state, player, hit);
	}

	static InteractionResult switchAt(Level level, BlockPos pos, BlockState state, Player player, BlockHitResult hit) {
		if (level instanceof ServerLevel server) {
			if (!level.mayInteract(player, pos) || !player.mayUseItemAt(pos, hit.getDirection(), player.getMainHandItem()))
				return InteractionResult.FAIL;
			// The top face is a 3x2 grid, one cell per ink.
			var point = hit.getLocation().subtract(Vec3.atLowerCornerOf(pos));
			// Clamped because a hit on the far edge gives x = 1.0, and (int) 3.0 = 3 would fall
			// off the grid; x = 0.7 gives column 2.
			int column = Math.max(0, Math.min(2, (int) (point.x * 3)));
			int row = point.z < 0.5 ? 0 : 1;
			if (hit.getDirection() != Direction.UP) {
				player.sendSystemMessage(Component.translatable("block.scorchedarchitect.starwire_filter.help"));
				return InteractionResult.SUCCESS;
			}
			// Cells are indexed row by row: x = 0.7, z = 0.8 gives row 1, column 2, index 5, so
			// bit 1 << 5 = 32 is toggled.
			var ink = StarwirePiece.Ink.values()[row * 3 + column];
			// Shift binds tighter than XOR, so only the chosen ink's bit flips.
			int selected = state.getValue(CHANNELS) ^ 1 << ink.ordinal();
			var next = state.setValue(CHANNELS, selected);
			StarwireCover.setWire(server, pos, next, Block.UPDATE_ALL);
			for (var direction : Direction.values())
				StarwireNetworks.checkLoaded(server, pos.relative(direction));
			boolean enabled = passes(next, ink);
			server.playSound(null, pos, SoundEvents.TRIPWIRE_CLICK_ON, SoundSource.BLOCKS, 0.55f, enabled ? 1.25f : 0.8f);
			player.sendSystemMessage(Component.translatable(enabled
					? "block.scorchedarchitect.starwire_filter.enabled"
					: "block.scorchedarchitect.starwire_filter.disabled", ink.name().toLowerCase(Locale.ROOT)));
			return InteractionResult.SUCCESS;
		}
		// The client side changes nothing and just reports success.
		return InteractionResult.SUCCESS;
	}

	static boolean passes(BlockState state, StarwirePiece.Ink ink) {
		return (state.getValue(CHANNELS) & 1 << ink.ordinal()) != 0;
	}
}
