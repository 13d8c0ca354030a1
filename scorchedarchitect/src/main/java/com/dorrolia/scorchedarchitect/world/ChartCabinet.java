/*
 * Makes a facing decor block that is also a 54-slot chest whose four drawers slide out while
 * anyone has it open. The block entity counts non-spectator viewers; the first open and the last
 * close play a barrel sound and call animate. animate moves the DRAWER state one step toward 3 or
 * 0 and schedules a block tick, and each tick calls animate again until the target is reached.
 * getShape turns DRAWER into pulled-out drawer and handle boxes rotated to the facing, and the
 * comparator output reads how full the container is.
 */
package com.dorrolia.scorchedarchitect.world;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.NonNullList;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.ContainerUser;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class ChartCabinet extends CivilizationDecorBlock implements EntityBlock {
	/**
	 * Drawer extension stage: 0 is closed, 3 is fully out.
	 */
	static final IntegerProperty DRAWER = IntegerProperty.create("drawer", 0, 3);
	public ChartCabinet(BlockBehaviour.Properties properties, double[][] boxes) {
		super(properties, boxes);
		registerDefaultState(defaultBlockState().setValue(DRAWER, 0));
	}
	@Override
	protected MapCodec<ChartCabinet> codec() { return simpleCodec(p -> new ChartCabinet(p, boxes)); }
	@Override
	protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
		// The parent call comes first so FACING is defined alongside DRAWER.
		super.createBlockStateDefinition(builder); builder.add(DRAWER);
	}

	@Override
	public VoxelShape getShape(BlockState state,
			BlockGetter level, BlockPos pos,
			CollisionContext context) {
		var shape = super.getShape(state, level, pos, context);
		int drawer = state.getValue(DRAWER); if (drawer == 0) return shape;
		 var facing = state.getValue(FACING);
		 for (int row = 0; row < 4; row++) {
	           // Higher rows pull out further; at stage 3 the bottom row extends 2.55 pixels and
	           // the top row 3.63.
	           double pull = drawer * (0.85 + row * 0.12);
	           // Rows sit at y 2, 5, 8 and 11 and are two pixels tall; when facing north a drawer
	           // runs from z 2 out to 1 - pull, past the block edge.
	           double y = 2 + row * 3; double minX = 2, minZ = 1 - pull, maxX = 14, maxZ = 2;
	           // Each turn rotates the box a quarter turn clockwise about the block centre: once
	           // for east, twice for south, three times for west, matching the parent's
	           // precomputed shapes.
	           for (int turn = 0; turn < (facing == Direction.EAST ? 1 : facing == Direction.SOUTH ? 2 : facing == Direction.WEST ? 3 : 0); turn++) {
	               double oldMinX = minX, oldMaxX = maxX; minX = 16 - maxZ; maxX = 16 - minZ; minZ = oldMinX; maxZ = oldMaxX;
	           }
	           shape = Shapes.or(shape, Block.box(minX, y, minZ, maxX, y + 2, maxZ));
	           // The handle is a 2-pixel-wide box on the drawer's upper pixel, directly in front
	           // of its face; for example, facing east at stage 1 the bottom drawer spans x 14 to
	           // 15.85 and its handle spans x 15.85 to 16.85, z 7 to 9.
	           double handleZ = -pull, handleMaxZ = 1 - pull, handleX = 7, handleMaxX = 9;
	           for (int turn = 0; turn < (facing == Direction.EAST ? 1 : facing == Direction.SOUTH ? 2 : facing == Direction.WEST ? 3 : 0); turn++) {
	               double oldX = handleX, oldMaxX = handleMaxX; handleX = 16 - handleMaxZ; handleMaxX = 16 - handleZ; handleZ = oldX; handleMaxZ = oldMaxX;
	           }
	           shape = Shapes.or(shape, Block.box(handleX, y + 1, handleZ, handleMaxX, y + 2, handleMaxZ));
	       }
	       return shape;
		}

	@Override
	public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
		return new InventoryEntity(pos, state);
	}
	@Override
	public MenuProvider getMenuProvider(
			BlockState state, Level level, BlockPos pos) {
		// Null when the block entity is missing or of another type.
		return level.getBlockEntity(pos) instanceof InventoryEntity blockEntity ? blockEntity : null;
	}
	@Override
	public InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
		// Only the server opens the menu, but both sides return SUCCESS.
		if (level instanceof ServerLevel && level.getBlockEntity(pos) instanceof InventoryEntity chart) player.openMenu(chart);
		return InteractionResult.SUCCESS;
	}
	@Override
	public void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
		// Ticks scheduled by animate and onLoad arrive here and advance the drawers one more step.
		if (level.getBlockEntity(pos) instanceof InventoryEntity chart) chart.animate();
	}
	@Override public boolean hasAnalogOutputSignal(BlockState state) { return true; }
	@Override public int getAnalogOutputSignal(BlockState state, Level level, BlockPos pos, Direction side) {
		return AbstractContainerMenu.getRedstoneSignalFromBlockEntity(level.getBlockEntity(pos));
	}

	public static final class InventoryEntity extends RandomizableContainerBlockEntity {
		/**
		 * viewers is not saved, so it starts at 0 after a load.
		 */
		private int viewers; private NonNullList<ItemStack> items;
		InventoryEntity(BlockPos pos, BlockState state) {
			super(WorldContent.CHART_DRAWERS.get(), pos, state);
			setItems(NonNullList.withSize(54, ItemStack.EMPTY));
		}
		@Override protected NonNullList<ItemStack> getItems() { return items; }
		@Override protected void setItems(
				NonNullList<ItemStack> value) {
			items = value;
		}
		@Override
		public void loadAdditional(ValueInput input) {
			// A fresh empty list is made first, so slots absent from the saved data come back
			// empty rather than keeping old items.
			super.loadAdditional(input); items = NonNullList.withSize(getContainerSize(), ItemStack.EMPTY);
			// A pending loot table is read instead of item contents; saveAdditional mirrors this.
			if (!tryLoadLootTable(input)) ContainerHelper.loadAllItems(input, items);
		}
		@Override
		public void saveAdditional(ValueOutput output) {
		super.saveAdditional(output); if (!trySaveLootTable(output)) ContainerHelper.saveAllItems(output, items);
		}
		/**
		 * Must stay 54 to match the six-row chest menu built in createMenu.
		 */
		@Override public int getContainerSize() { return 54; }
		@Override protected Component getDefaultName() { return Component.translatable("block.scorchedarchitect.chart_cabinet"); }
		@Override protected AbstractContainerMenu createMenu(int id, Inventory inventory) { return ChestMenu.sixRows(id, inventory, this); }
		@Override
		public void startOpen(ContainerUser user) {
			// Spectators neither count as viewers nor trigger the sound or the animation.
			if (user instanceof Player player && player.isSpectator()) return;
			// Only the first viewer opens the drawers; later ones just raise the count.
			if (++viewers == 1) { sound(true); animate(); }
		}
		@Override
		public void stopOpen(ContainerUser user) {
			if (user instanceof Player player && player.isSpectator()) return;
		// The positive check keeps an unmatched stop from driving the count below 0.
		if (viewers > 0 && --viewers == 0) { sound(false); animate(); }
		}
		private void sound(boolean open) {
			// A null player lets every nearby player hear the sound, including the one opening.
			if (level instanceof ServerLevel server) server.playSound(null, worldPosition, open
					? SoundEvents.BARREL_OPEN : SoundEvents.BARREL_CLOSE, SoundSource.BLOCKS, 0.65F, open ? 0.9F : 0.82F);
		}
		void animate() {
			if (!(level instanceof ServerLevel server)) return; BlockState state = server.getBlockState(worldPosition);
			// The position may hold another block by the time a scheduled tick arrives.
			if (!state.hasProperty(DRAWER)) return;
			// Example: opening from 0 sets 1 now, 2 two ticks later and 3 two ticks after that;
			// the next call finds current equal to target and schedules nothing.
			int current = state.getValue(DRAWER), target = viewers > 0 ? 3 : 0, next = current + Integer.signum(target - current);
			if (next != current) {
				server.setBlock(worldPosition, state.setValue(DRAWER, next), Block.UPDATE_ALL);
				// Rescheduling only after a move makes the tick chain end at the target.
				server.scheduleTick(worldPosition, state.getBlock(), 2);
			}
		}
		@Override public void onLoad() {
			super.onLoad();
			// A drawer left out when the chunk was saved gets closed, since viewers is back at 0
			// and the scheduled animate therefore targets 0.
			if (level instanceof ServerLevel server && getBlockState().getValue(DRAWER) > 0)
				server.scheduleTick(worldPosition, getBlockState().getBlock(), 1);
		}
	}
}
