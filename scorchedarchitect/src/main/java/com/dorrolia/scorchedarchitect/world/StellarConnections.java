/*
 * Re-runs the connection logic for each starwire profile block in a chunk and for the blocks just
 * across its four horizontal borders, so links that cross chunk borders are rebuilt. refresh scans
 * every section that may hold profile blocks and calls update on each hit and its outward
 * neighbors. update picks the connect routine by block type and writes back only a changed state.
 */
package com.dorrolia.scorchedarchitect.world;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;

/** Reconnects starwire profile blocks in a chunk and along its horizontal borders. */
final class StellarConnections {
	static boolean profile(BlockState state) {
		return state.getBlock() instanceof StarwirePanel
			|| state.getBlock() instanceof StarwireAssembly
			|| state.getBlock() instanceof StellarJunction
			|| state.getBlock() instanceof StellarInlay
			|| state.getBlock() instanceof EdgeStrip;
	}

	/** Whether any section of the chunk may hold a profile block. */
	static boolean hasProfiles(LevelChunk chunk) {
		// maybeHas can report true for a section with no such block, so this is a cheap filter and
		// not a guarantee.
		for (LevelChunkSection section : chunk.getSections())
			if (section.maybeHas(StellarConnections::profile))
				return true;
		return false;
	}

	/** Updates every profile block in the chunk and its neighbors across the chunk borders. */
	static void refresh(ServerLevel level, LevelChunk chunk) {
		LevelChunkSection[] sections = chunk.getSections();
		ChunkPos chunkPos = chunk.getPos();
		int x0 = chunkPos.getMinBlockX();
		int z0 = chunkPos.getMinBlockZ();
		for (int i = 0; i < sections.length; i++) {
			LevelChunkSection section = sections[i];
			if (!section.maybeHas(StellarConnections::profile))
				continue;
			// Section Y shifted left by 4 gives the section's lowest block Y.
			int y0 = chunk.getSectionYFromSectionIndex(i) << 4;
			for (int y = 0; y < 16; y++)
				for (int x = 0; x < 16; x++)
					for (int z = 0; z < 16; z++) {
						if (!profile(section.getBlockState(x, y, z)))
							continue;
						BlockPos pos = new BlockPos(x0 + x, y0 + y, z0 + z);
						update(level, pos);
						// On the outer ring of columns, starwire pieces and starwire junctions
						// also get their diagonal links updated.
						if ((x == 0 || z == 0 || x == 15 || z == 15)
							&& (section.getBlockState(x, y, z).getBlock() instanceof StarwirePiece
							|| section.getBlockState(x, y, z).getBlock() instanceof StellarJunction j
							&& j.kind == StellarJunction.Kind.STARWIRE))
							StarwireEdges.updateDiagonals(level, pos);
						// Blocks across the border are updated too, and update skips them if their
						// chunk is not loaded. A corner block updates both side neighbors but not
						// the diagonal one.
						if (x == 0) update(level, pos.west());
						if (x == 15) update(level, pos.east());
						if (z == 0) update(level, pos.north());
						if (z == 15) update(level, pos.south());
					}
		}
	}

	static void update(ServerLevel level, BlockPos pos) {
		if (!level.hasChunkAt(pos)) return;
		BlockState state = StarwireCover.state(level, pos);
		if (!profile(state))
			return;
		if (state.getBlock() instanceof StarwirePiece)
			StarwireNetworks.checkLoaded(level, pos);
		// An assembly is invalidated and then reconciled, in that order, and skips the connect
		// step below.
		if (state.getBlock() instanceof StarwireAssembly) {
			if (StarwireCover.entity(level, pos) instanceof StarwireAssembly.Parts parts) {
				parts.invalidate();
				parts.reconcile(level);
			}
			return;
		} else if (state.getBlock() instanceof StarwirePanel panel) {
			BlockState next = panel.connect(state, level, pos);
			if (state != next)
				StarwireCover.setWire(level, pos, next, 18);
			return;
		}
		// Assembly and panel have already returned, so only EdgeStrip, StellarJunction and
		// StellarInlay are left, and the final cast holds for any state that passed profile.
		BlockState next = state.getBlock() instanceof EdgeStrip seam
			? seam.connect(state, level, pos)
			: state.getBlock() instanceof StellarJunction j
			? j.connect(state, level, pos)
			: ((StellarInlay) state.getBlock()).connect(state, level, pos);
		if (state != next)
			StarwireCover.setWire(level, pos, next, 18);
		// A strip with either tip at 8 or more also gets the network fitting check, based on the
		// new state.
		if (next.getBlock() instanceof EdgeStrip
			&& (EdgeStrip.lowTip(next) >= 8 || EdgeStrip.highTip(next) >= 8))
			StarwireNetworks.fitting(level, pos);
	}
}
