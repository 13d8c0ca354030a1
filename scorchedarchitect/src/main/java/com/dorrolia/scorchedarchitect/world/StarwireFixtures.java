/*
 * Lets a lever, button, pressure plate, torch, flower pot or partial mount be placed into a
 * Starwire position and kept as the assembly's fixture. install checks the target, turns a single
 * edge or inlay piece into an assembly that keeps its mask, lit state and power, then stores the
 * fixture. run and write work as a pair: while run holds an assembly in ACTIVE, write stores block
 * writes at that assembly's position as its fixture, and scheduled uses this to tick a held
 * button, plate or redstone torch.
 */
package com.dorrolia.scorchedarchitect.world;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BasePressurePlateBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.ButtonBlock;
import net.minecraft.world.level.block.FlowerPotBlock;
import net.minecraft.world.level.block.LeverBlock;
import net.minecraft.world.level.block.RedstoneTorchBlock;
import net.minecraft.world.level.block.TorchBlock;
import net.minecraft.world.level.block.state.BlockState;

public final class StarwireFixtures {
	private StarwireFixtures() {}

	/**
	 * Only states without a block entity from these five families can be a plain fixture.
	 */
	static boolean supported(BlockState state) {
		var block = state.getBlock();
		return !state.hasBlockEntity()
				&& (block instanceof LeverBlock || block instanceof ButtonBlock
						|| block instanceof BasePressurePlateBlock || block instanceof TorchBlock
						|| block instanceof FlowerPotBlock);
	}

	/**
	 * Partial mounts may go on an edge strip, an inlay surface or an assembly with an empty
	 * fixture slot; plain fixtures also need the assembly to have rails.
	 */
	static boolean accepts(BlockState wire, BlockPlaceContext c) {
		if (!(c.getItemInHand().getItem() instanceof BlockItem item)) return false;
		if (StarwireMount.partial(item.getBlock().defaultBlockState())) {
			return wire.getBlock() instanceof EdgeStrip || StellarInlay.surface(wire) || wire.getBlock()
					instanceof StarwireAssembly && c.getLevel().getBlockEntity(c.getClickedPos())
					instanceof StarwireAssembly.Parts p && p.fixture().isAir();
		}
		if (!supported(item.getBlock().defaultBlockState())) return false;
		if (wire.getBlock() instanceof EdgeStrip) return true;
		return wire.getBlock() instanceof StarwireAssembly
				&& c.getLevel().getBlockEntity(c.getClickedPos()) instanceof StarwireAssembly.Parts parts
				&& parts.fixture().isAir()
				&& parts.hasRails();
	}

	/**
	 * Returns null when this placement is not one it handles, false when it is refused, and true
	 * once the fixture is stored.
	 */
	public static Boolean install(BlockPlaceContext c, BlockState fixture) {
		boolean backing = StarwireMount.partial(fixture);
		if (!backing && !supported(fixture)) return null;
		var world = c.getLevel(); var pos = c.getClickedPos(); var old = world.getBlockState(pos);
		if (!(old.getBlock() instanceof EdgeStrip) && !(old.getBlock() instanceof StarwireAssembly)
				&& !(backing && StellarInlay.surface(old))) return null;
		StarwireMount mount = null;
		if (backing) {
			if (world.getBlockEntity(pos) instanceof StarwireAssembly.Parts p && !p.fixture().isAir()) return false;
			// The mount is fitted against the current shape; null means it has no fit here.
			mount = StarwireMount.around(fixture, world, pos, old.getShape(world, pos));
			if (mount == null) return null;
		}
		// A plain fixture needs rails in an existing assembly.
		if (!backing && old.getBlock() instanceof StarwireAssembly
				&& world.getBlockEntity(pos) instanceof StarwireAssembly.Parts existing && !existing.hasRails())
			return null;
		if (!fixture.canSurvive(world, pos)) return false;
		if (!(old.getBlock() instanceof StarwireAssembly)) {
			// Convert the single piece into an assembly, keeping its lit state, power and mask.
			var edge = (StarwirePiece) old.getBlock();
			// The mask is read before setBlock replaces the piece, so it can be reapplied to the
			// new assembly.
			long mask = StarwireAssembly.read(world, pos, old);
			if (!world.setBlock(pos, StarwireAssembly.forPiece(edge).defaultBlockState()
					.setValue(StarwirePiece.LIT, old.getValue(StarwirePiece.LIT)), Block.UPDATE_ALL))
				return false;
			if (!(world.getBlockEntity(pos) instanceof StarwireAssembly.Parts parts)) return false;
			// A lit state equal to the inverted flag sets that ink's power bit in the assembly.
			if (old.getValue(StarwirePiece.LIT) == edge.inverted()) parts.power |= 1 << edge.ink().ordinal();
			parts.change(StarwireAssembly.slot(edge), mask);
		}
		if (world.getBlockEntity(pos) instanceof StarwireAssembly.Parts parts
				&& (backing || parts.hasRails()) && parts.fixture().isAir()) {
			if (mount != null) parts.mount = mount;
			parts.setFixture(fixture);
			return true;
		}
		return false;
	}

	private static final ThreadLocal<StarwireAssembly.Parts> ACTIVE = new ThreadLocal<>();

	static <T> T run(StarwireAssembly.Parts parts, Supplier<T> action) {
		var previous = ACTIVE.get(); ACTIVE.set(parts);
		try { return action.get(); } finally {
			// Restoring the previous value lets runs nest, and removing it leaves no assembly
			// behind on the thread.
			if (previous == null) ACTIVE.remove(); else ACTIVE.set(previous);
		}
	}

	public static Boolean write(Level world, BlockPos pos, BlockState state) {
		var parts = ACTIVE.get();
		// Null outside a run or for another level or position, so the caller handles the write
		// itself.
		if (parts == null || parts.getLevel() != world || !pos.equals(parts.getBlockPos())) return null;
		if (!state.isAir() && !supported(state)) return false;
		// ACTIVE is cleared while setFixture runs so writes it causes are not captured again, and
		// it is restored even if setFixture throws.
		ACTIVE.remove();
		try { parts.setFixture(state); } finally { ACTIVE.set(parts); }
		return true;
	}

	// Runs a scheduled tick of a button, pressure plate or redstone torch held
	// as the assembly's fixture, with writes routed back to that fixture.
	public static boolean scheduled(ServerLevel world, BlockPos pos, Block block) {
		if (!(block instanceof ButtonBlock || block instanceof BasePressurePlateBlock
				|| block instanceof RedstoneTorchBlock)) return false;
		if (!(world.getBlockEntity(pos) instanceof StarwireAssembly.Parts parts) || !parts.fixture().is(block))
			return false;
		run(parts, () -> {
			parts.fixture().tick(world, pos, world.getRandom());
			return true;
		});
		return true;
	}
}
