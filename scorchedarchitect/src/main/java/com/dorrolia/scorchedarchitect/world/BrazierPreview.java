/*
 * Builds temporary braziers in the arena at each victory ring slot not yet claimed. For every
 * placed block it records the state it replaced and the state it ended up with, and later puts
 * back only blocks that still match what was placed. The records live in per-level saved data
 * keyed by position, while a separate in-memory map holds the game time an animation began for
 * each level. animate shows the braziers and starts the camera sequence, which tick continues for
 * 800 ticks. clear undoes the preview, and adopt drops one slot's records so clear leaves those
 * blocks in place.
 */
package com.dorrolia.scorchedarchitect.world;

import com.dorrolia.scorchedarchitect.core.BrazierPlan;
import com.dorrolia.scorchedarchitect.core.VictoryRing;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

/** Temporary braziers previewing the unclaimed victory ring slots; the replaced blocks are restored on clear. */
public final class BrazierPreview extends PortSavedData {
	/**
	 * Each value holds Pos, the slot Index, the Old state and the placed Preview state; insertion
	 * order keeps save and restore order stable.
	 */
	private final Map<BlockPos, CompoundTag> cells = new LinkedHashMap<>();
	/**
	 * Game time at which the running animation started, per level; weak keys let an unloaded level
	 * be collected, and nothing here is saved, so animations do not survive a restart.
	 */
	private static final Map<ServerLevel, Long> ANIMATIONS = new WeakHashMap<>();

	/**
	 * -1 means no animation is recorded for the level.
	 */
	public static long animationAt(ServerLevel level) { return ANIMATIONS.getOrDefault(level, -1L); }

	/**
	 * Refuses outside the arena or during an encounter; otherwise it builds what it can and starts
	 * the animation even when show places nothing, then runs the first camera step at once.
	 */
	public static boolean animate(ServerLevel level) {
		if (!level.dimension().equals(WorldContent.ARENA) || ArenaItemGlow.encounterActive(level)) return false;
		show(level); ANIMATIONS.put(level, level.getGameTime());
		for (var player : level.players()) ArenaAftermath.sync(player);
		tick(level); return true;
	}
	public static void tick(ServerLevel level) {
		var start = animationAt(level);
		// Example: an animation started at game time 1000 runs the camera step through 1799 and
		// stops from 1800 on; the map entry itself stays until clear or adopt removes it.
		if (start < 0 || ArenaItemGlow.encounterActive(level) || level.getGameTime() - start >= 800) return;
		VictoryLedger.crownCamera(level, start);
	}
	private static BrazierPreview get(ServerLevel level) {
		return level.getDataStorage().computeIfAbsent(PortSavedData.type("architect_brazier_preview", BrazierPreview::new, BrazierPreview::load));
	}
	private static BrazierPreview load(CompoundTag tag) {
		BrazierPreview preview = new BrazierPreview();
		for (var element : tag.getListOrEmpty("Cells")) {
			var cell = (CompoundTag) element;
			preview.cells.put(BlockPos.of(cell.getLongOr("Pos", 0L)), cell.copy());
		}
		return preview;
	}
	@Override public CompoundTag save(CompoundTag tag) {
		var cells = new ListTag();
		// Saves copies, so the written list shares no tags with the live map.
		this.cells.values().forEach(cell -> cells.add(cell.copy()));
		tag.put("Cells", cells);
		return tag;
	}
	private static Block material(BrazierPlan.Material material) { return switch (material) {
		case BRICK -> Blocks.POLISHED_BLACKSTONE_BRICKS; case STONE -> Blocks.POLISHED_BLACKSTONE; case CARVED -> Blocks.CHISELED_POLISHED_BLACKSTONE;
		case WALL -> Blocks.POLISHED_BLACKSTONE_BRICK_WALL; case CHAIN -> Blocks.IRON_CHAIN; case SOIL -> Blocks.SOUL_SOIL;
		case FIRE -> Blocks.SOUL_FIRE; case BARS -> Blocks.IRON_BARS; case SLAB -> Blocks.POLISHED_BLACKSTONE_SLAB;
	}; }
	public static boolean active(ServerLevel level) { return !get(level).cells.isEmpty() || ANIMATIONS.containsKey(level); }
	public static int show(ServerLevel level) {
		if (!level.dimension().equals(WorldContent.ARENA)) return 0;
		var preview = get(level);
		int made = 0;
		// Slots below the victory count are already claimed and skipped; with a count of 5, slots
		// 5 to 15 are tried, and a count of 16 or more tries none.
		for (int index = Math.min(16, VictoryLedger.count(level)); index < 16; index++) {
			var point = VictoryRing.point(index);
			var center = BlockPos.containing(point.x(), point.y(), point.z());
			var plan = new LinkedHashMap<BlockPos, Block>();
			// A later part at the same offset overwrites an earlier one, so each position is
			// placed once.
			for (var part : BrazierPlan.blocks()) plan.put(center.offset(part.x(), part.y(), part.z()), material(part.material()));
			boolean clear = true;
			for (var at : plan.keySet()) {
				// Loads the chunk so the checks below read real blocks.
				level.getChunk(at.getX() >> 4, at.getZ() >> 4);
				// A slot is built all or nothing: one non-empty position, one block entity or one
				// position marked by ArenaBuildLedger.edited skips the whole brazier, and slots
				// already previewed fail here because their blocks are no longer empty.
				if (!level.isEmptyBlock(at) || level.getBlockEntity(at) != null || ArenaBuildLedger.edited(level, at)) { clear = false; break; }
			}
			if (!clear) continue;
			for (var entry : plan.entrySet()) {
				var cell = new CompoundTag(); cell.putLong("Pos", entry.getKey().asLong()); cell.putInt("Index", index);
				// Old is captured before setBlock overwrites it.
				cell.put("Old", NbtUtils.writeBlockState(level.getBlockState(entry.getKey())));
				preview.cells.put(entry.getKey(), cell);
				level.setBlock(entry.getKey(), entry.getValue().defaultBlockState(), Block.UPDATE_ALL);
			}
			// States are read back only after the whole brazier is placed, so the Preview that
			// clear compares against includes neighbour updates from later blocks, such as wall or
			// bar connections.
			for (var at : plan.keySet()) preview.cells.get(at).put("Preview", NbtUtils.writeBlockState(level.getBlockState(at)));
			made++;
		}
		// Marks dirty and syncs players even when made is 0.
		preview.setDirty(); for (var player : level.players()) ArenaAftermath.sync(player); return made;
	}
	public static int clear(ServerLevel level) {
		if (!level.dimension().equals(WorldContent.ARENA)) return 0;
		var preview = get(level); var restore = new LinkedHashMap<BlockPos, CompoundTag>(); ANIMATIONS.remove(level);
		for (var entry : preview.cells.entrySet()) {
			var at = entry.getKey(); level.getChunk(at.getX() >> 4, at.getZ() >> 4);
			// A cell is restored only if it still holds exactly its Preview state, has no block
			// entity and carries no ledger edit; anything else is left as the world has it.
			if (level.getBlockEntity(at) == null && !ArenaBuildLedger.edited(level, at)
					&& NbtUtils.writeBlockState(level.getBlockState(at)).equals(entry.getValue().getCompoundOrEmpty("Preview")))
				restore.put(at, entry.getValue().getCompoundOrEmpty("Old"));
		}
		// Restores run after every check is done, so one restore's neighbour updates cannot make a
		// later cell fail its comparison.
		HolderLookup<Block> blocks = level.holderLookup(Registries.BLOCK); restore.forEach((at, old) -> level.setBlock(at, NbtUtils.readBlockState(blocks, old), Block.UPDATE_ALL));
		// Every record is dropped, including unrestored ones, and the result counts only the
		// blocks put back.
		preview.cells.clear(); preview.setDirty(); for (var player : level.players()) ArenaAftermath.sync(player); return restore.size();
	}
	public static void adopt(ServerLevel level, int index) {
		ANIMATIONS.remove(level);
		var preview = get(level);
		// The slot's blocks stay in the world but are no longer tracked, so a later clear leaves
		// them; a cell without an Index counts as slot 0.
		if (preview.cells.entrySet().removeIf(entry -> entry.getValue().getIntOr("Index", 0) == index)) preview.setDirty();
	}
}
