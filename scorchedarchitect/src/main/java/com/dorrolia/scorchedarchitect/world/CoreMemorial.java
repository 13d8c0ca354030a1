/*
 * Keeps a saved per-level set of packed block positions. retireRaised walks that set against a
 * claimed box, turns matching relic basalt back to air and forgets those entries. build returns a
 * point a quarter block above the boss.
 */
package com.dorrolia.scorchedarchitect.world;

import com.dorrolia.scorchedarchitect.entity.ScorchedArchitectEntity;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Tracks raised memorial blocks in the arena and removes the ones inside a given spawn space. */
public final class CoreMemorial {
	private CoreMemorial() {}

	public static Vec3 build(ScorchedArchitectEntity boss) { return boss.position().add(0.0, 0.25, 0.0); }
	public static void retireRaised(ServerLevel level, AABB claim) {
		if (!level.dimension().equals(WorldContent.ARENA)) return;
		var data = MemorialData.get(level);
		for (var iterator = data.raised.iterator(); iterator.hasNext();) {
			var at = BlockPos.of(iterator.next());
			// Entries in unloaded chunks are kept for a later call rather than loading the chunk.
			if (claim.intersects(new AABB(at)) && level.hasChunkAt(at)) {
				// Only relic basalt is removed; if something else now stands there, that block
				// stays but its entry is still dropped.
				if (level.getBlockState(at).is(WorldContent.RELIC_BASALT.get())) level.setBlock(at, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
				iterator.remove(); data.setDirty();
			}
		}
	}

	private static final class MemorialData extends PortSavedData {
		/**
		 * Positions are packed as longs and unpacked with BlockPos.of.
		 */
		final Set<Long> raised = new HashSet<>();
		static MemorialData get(ServerLevel level) {
			return level.getDataStorage().computeIfAbsent(PortSavedData.type("scorchedarchitect_memorials", MemorialData::new, MemorialData::load));
		}
		static MemorialData load(CompoundTag tag) {
			var data = new MemorialData();
			// Loading keeps at most 4096 entries, and a missing array gives an empty set.
			for (long at : tag.getLongArray("Raised").orElseGet(() -> new long[0])) if (data.raised.size() < 4096) data.raised.add(at);
			return data;
		}
		@Override public CompoundTag save(CompoundTag tag) {
			tag.putLongArray("Raised", raised.stream().mapToLong(Long::longValue).toArray()); return tag;
		}
	}
}
