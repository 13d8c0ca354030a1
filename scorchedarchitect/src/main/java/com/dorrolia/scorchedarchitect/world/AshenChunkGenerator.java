/*
 * Fills chunks from a fixed, coordinate-driven layout instead of noise. For each world x and z it
 * gets a VoyageLayout column and asks it for the material at each height. That material is mapped
 * to a cached default block state, which is then rotated using the column's ruin, aqueduct or
 * route data. Terrain filling, base-height queries and noise-column sampling all go through the
 * same private state lookup, so they see the same blocks. The codec stores only the biome source.
 * Every other setting is fixed: generation starts at y 0, runs 512 blocks deep, sea level is 52,
 * and no mobs are spawned during generation.
 */
package com.dorrolia.scorchedarchitect.world;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.dorrolia.scorchedarchitect.core.ArenaLayout;
import com.dorrolia.scorchedarchitect.core.VoyageArchitecture;
import com.dorrolia.scorchedarchitect.core.VoyageInfrastructure;
import com.dorrolia.scorchedarchitect.core.VoyageLayout;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.level.levelgen.densityfunction.SamplerContext;

public final class AshenChunkGenerator extends ChunkGenerator {
	/**
	 * Only the biome source is serialized. The constructor rebuilds everything else, so a decoded
	 * generator behaves the same as a new one.
	 */
	public static final MapCodec<AshenChunkGenerator> CODEC = RecordCodecBuilder
			.mapCodec(instance -> instance.group(
					BiomeSource.CODEC.fieldOf("biome_source").forGetter(ChunkGenerator::getBiomeSource)
			).apply(instance, AshenChunkGenerator::new));

	/**
	 * Holds one default block state per material, indexed by the enum ordinal. The array length
	 * equals the number of enum constants, so every index from VoyageLayout.at is in range.
	 */
	private final BlockState[] states = new BlockState[ArenaLayout.Material.values().length];

	public AshenChunkGenerator(BiomeSource biomes) {
		super(biomes);
		// Each material is resolved once here, so the per-block path in state() is an array read
		// rather than a switch and registry lookup.
		for (ArenaLayout.Material material : ArenaLayout.Material.values()) states[material.ordinal()] = materialState(material);
	}

	/** Default block state for each arena material, without orientation. */
	public static BlockState materialState(ArenaLayout.Material material) {
		// The switch covers every Material constant and has no default branch. Adding a constant
		// to the enum therefore needs a matching case here.
		return switch (material) {
		case AIR -> Blocks.AIR.defaultBlockState();
		case BEDROCK -> Blocks.BEDROCK.defaultBlockState();
		case DEEPSLATE -> Blocks.DEEPSLATE.defaultBlockState();
		case TILES -> Blocks.DEEPSLATE_TILES.defaultBlockState();
		case CRACKED -> Blocks.CRACKED_DEEPSLATE_TILES.defaultBlockState();
		case BRICKS -> Blocks.DEEPSLATE_BRICKS.defaultBlockState();
		case BASALT -> Blocks.BASALT.defaultBlockState();
		case POLISHED_BASALT -> Blocks.POLISHED_BASALT.defaultBlockState();
		case BLACK_SAND -> WorldContent.BLACK_SAND.get().defaultBlockState();
		case LAVA -> Blocks.LAVA.defaultBlockState();
		case NETHERRACK -> Blocks.NETHERRACK.defaultBlockState();
		case FIRE -> Blocks.FIRE.defaultBlockState();
		case MAGMA -> Blocks.MAGMA_BLOCK.defaultBlockState();
		case SHROOMLIGHT -> Blocks.SHROOMLIGHT.defaultBlockState();
		case TINTED_GLASS -> Blocks.TINTED_GLASS.defaultBlockState();
		case BLACKSTONE -> Blocks.BLACKSTONE.defaultBlockState();
		case POLISHED_BLACKSTONE -> Blocks.POLISHED_BLACKSTONE.defaultBlockState();
		case BLACKSTONE_BRICKS -> Blocks.POLISHED_BLACKSTONE_BRICKS.defaultBlockState();
		case CRACKED_BLACKSTONE -> Blocks.CRACKED_POLISHED_BLACKSTONE_BRICKS.defaultBlockState();
		case OBSIDIAN -> Blocks.OBSIDIAN.defaultBlockState();
		case BLACK_SANDSTONE -> WorldContent.BLACK_SANDSTONE.get().defaultBlockState();
		case CUT_SANDSTONE -> WorldContent.CUT_BLACK_SANDSTONE.get().defaultBlockState();
		case SMOOTH_SANDSTONE -> WorldContent.SMOOTH_BLACK_SANDSTONE.get().defaultBlockState();
		case CHISELED_SANDSTONE -> WorldContent.CHISELED_BLACK_SANDSTONE.get().defaultBlockState();
		case SANDSTONE_BRICKS -> WorldContent.BLACK_SANDSTONE_BRICKS.get().defaultBlockState();
		case ABYSSAL -> WorldContent.ABYSSAL_STONE.get().defaultBlockState();
		case COBBLE -> WorldContent.ABYSSAL_COBBLESTONE.get().defaultBlockState();
		case CONTAINED_LAVA -> WorldContent.CONTAINED_LAVA.get().defaultBlockState();
		case AMETHYST -> Blocks.AMETHYST_BLOCK.defaultBlockState();
		case CINDER_LIGHT -> WorldContent.EMBER_LANTERN.get().defaultBlockState();
		case IVORY -> Blocks.SMOOTH_QUARTZ.defaultBlockState();
		case MARBLE -> Blocks.QUARTZ_BRICKS.defaultBlockState();
		case MARBLE_PILLAR -> Blocks.QUARTZ_PILLAR.defaultBlockState();
		case PALE_SANDSTONE -> Blocks.SMOOTH_SANDSTONE.defaultBlockState();
		// Copper, terracotta and stained-glass variants are fetched from the built-in block
		// registry by their vanilla identifier rather than through a Blocks constant.
		case COPPER -> BuiltInRegistries.BLOCK.getValue(Identifier.withDefaultNamespace("waxed_copper_block")).defaultBlockState();
		case COPPER_CUT -> BuiltInRegistries.BLOCK.getValue(Identifier.withDefaultNamespace("waxed_cut_copper")).defaultBlockState();
		case VERDIGRIS -> BuiltInRegistries.BLOCK.getValue(Identifier.withDefaultNamespace("waxed_oxidized_cut_copper")).defaultBlockState();
		case PRISMARINE -> Blocks.PRISMARINE_BRICKS.defaultBlockState();
		case DEEP_TEAL -> Blocks.DARK_PRISMARINE.defaultBlockState();
		case LAPIS -> Blocks.LAPIS_BLOCK.defaultBlockState();
		case GOLD -> Blocks.GOLD_BLOCK.defaultBlockState();
		case PURPUR -> Blocks.PURPUR_BLOCK.defaultBlockState();
		case ROSE -> BuiltInRegistries.BLOCK.getValue(Identifier.withDefaultNamespace("red_terracotta")).defaultBlockState();
		case OCHRE -> BuiltInRegistries.BLOCK.getValue(Identifier.withDefaultNamespace("yellow_terracotta")).defaultBlockState();
		case CHARCOAL -> Blocks.COAL_BLOCK.defaultBlockState();
		case UMBER -> BuiltInRegistries.BLOCK.getValue(Identifier.withDefaultNamespace("brown_terracotta")).defaultBlockState();
		case CYAN_GLASS -> BuiltInRegistries.BLOCK.getValue(Identifier.withDefaultNamespace("cyan_stained_glass")).defaultBlockState();
		case BLUE_GLASS -> BuiltInRegistries.BLOCK.getValue(Identifier.withDefaultNamespace("blue_stained_glass")).defaultBlockState();
		case AMBER_GLASS -> BuiltInRegistries.BLOCK.getValue(Identifier.withDefaultNamespace("yellow_stained_glass")).defaultBlockState();
		case PEARL_LIGHT -> Blocks.SEA_LANTERN.defaultBlockState();
		case WARM_LIGHT -> Blocks.OCHRE_FROGLIGHT.defaultBlockState();
		case BOOKS -> Blocks.BOOKSHELF.defaultBlockState();
		case PALE_WOOD -> Blocks.BIRCH_PLANKS.defaultBlockState();
		case DARK_WOOD -> Blocks.DARK_OAK_PLANKS.defaultBlockState();
		case MOSS -> Blocks.MOSS_BLOCK.defaultBlockState();
		// Marked persistent so the leaves are not removed by the game's leaf decay when no log is
		// nearby.
		case AZALEA -> Blocks.FLOWERING_AZALEA_LEAVES.defaultBlockState().setValue(LeavesBlock.PERSISTENT, true);
		case STILL_WATER -> Blocks.WATER.defaultBlockState();
		case IVORY_SLAB -> Blocks.SMOOTH_QUARTZ_SLAB.defaultBlockState();
		case COPPER_SLAB -> BuiltInRegistries.BLOCK.getValue(Identifier.withDefaultNamespace("waxed_cut_copper_slab")).defaultBlockState();
		case DARK_SLAB -> Blocks.POLISHED_BLACKSTONE_SLAB.defaultBlockState();
		case SINTERED_SLAB -> CivilizationBlocks.SINTERED_ASHLAR_SLAB.get().defaultBlockState();
		case WARM_ASHLAR -> CivilizationBlocks.WARM_ASHLAR.get().defaultBlockState();
		case DRESSED_BASALT -> CivilizationBlocks.DRESSED_BASALT.get().defaultBlockState();
		case ROOF_SLATE -> CivilizationBlocks.ROOF_SLATE.get().defaultBlockState();
		case BLACKENED_IRON -> CivilizationBlocks.BLACKENED_IRON.get().defaultBlockState();
		case FURNACE_FIREBRICK -> CivilizationBlocks.FURNACE_FIREBRICK.get().defaultBlockState();
		case AGED_BRONZE -> CivilizationBlocks.AGED_BRONZE.get().defaultBlockState();
		case SINTERED_STONE -> CivilizationBlocks.SINTERED_STONE.get().defaultBlockState();
		case SINTERED_ASHLAR -> CivilizationBlocks.SINTERED_ASHLAR.get().defaultBlockState();
		case FUSED_ASHLAR -> CivilizationBlocks.FUSED_ASHLAR.get().defaultBlockState();
		case COLOSSUS_PLATING -> CivilizationBlocks.COLOSSUS_PLATING.get().defaultBlockState();
		case FLUTED_ASHLAR -> CivilizationBlocks.FLUTED_ASHLAR.get().defaultBlockState();
		case ASHLAR_CAPITAL -> CivilizationBlocks.ASHLAR_CAPITAL.get().defaultBlockState();
		case ASHLAR_CORNICE -> CivilizationBlocks.ASHLAR_CORNICE.get().defaultBlockState();
		case ARCH_KEYSTONE -> CivilizationBlocks.SINTERED_STONE.get().defaultBlockState();
		case ORGAN_CONSOLE -> CivilizationBlocks.ORGAN_CONSOLE.get().defaultBlockState();
		case SURVEYORS_MARK -> CivilizationBlocks.SURVEYORS_MARK.get().defaultBlockState();
		case OPEN_HAND_RELIEF -> CivilizationBlocks.OPEN_HAND_RELIEF.get().defaultBlockState();
		case BEARING_HOUSING -> CivilizationBlocks.BEARING_HOUSING.get().defaultBlockState();
		case STRUCTURAL_BEAM -> CivilizationBlocks.STRUCTURAL_BEAM.get().defaultBlockState();
		case VENT_GRILLE -> CivilizationBlocks.VENT_GRILLE.get().defaultBlockState();
		case ARMILLARY_BEARING -> CivilizationBlocks.ARMILLARY_BEARING.get().defaultBlockState();
		case OBSERVATION_LENS -> CivilizationBlocks.OBSERVATION_LENS.get().defaultBlockState();
		case ORGAN_PIPE -> CivilizationBlocks.ORGAN_PIPE.get().defaultBlockState();
		case SURVEYOR_LAMP -> CivilizationBlocks.SURVEYOR_LAMP.get().defaultBlockState();
		case ARCHIVE_SHELF -> CivilizationBlocks.ARCHIVE_SHELF.get().defaultBlockState();
		case DRAFTING_TABLE -> CivilizationBlocks.DRAFTING_TABLE.get().defaultBlockState();
		case MEMORIAL_CHAIR -> CivilizationBlocks.MEMORIAL_CHAIR.get().defaultBlockState();
		case RECORDING_INSTRUMENT -> CivilizationBlocks.RECORDING_INSTRUMENT.get().defaultBlockState();
		case TRAVELERS_BENCH -> CivilizationBlocks.TRAVELERS_BENCH.get().defaultBlockState();
		case CHART_CABINET -> CivilizationBlocks.CHART_CABINET.get().defaultBlockState();
		case STAR_CHART -> CivilizationBlocks.STAR_CHART.get().defaultBlockState();
		case FOLDED_SCORE -> CivilizationBlocks.FOLDED_SCORE.get().defaultBlockState();
		case LISTENING_DESK -> CivilizationBlocks.LISTENING_DESK.get().defaultBlockState();
		case CYLINDER_RECORDER -> CivilizationBlocks.CYLINDER_RECORDER.get().defaultBlockState();
		case OBSERVATION_SCOPE -> CivilizationBlocks.OBSERVATION_SCOPE.get().defaultBlockState();
		case CLOCKWORK_HAND -> CivilizationBlocks.CLOCKWORK_HAND.get().defaultBlockState();
		case OBSERVATORY_PENNANT -> CivilizationBlocks.OBSERVATORY_PENNANT.get().defaultBlockState();
		case CARVED_BALUSTRADE -> CivilizationBlocks.CARVED_BALUSTRADE.get().defaultBlockState();
		case CARVED_CHAIR_CREST -> CivilizationBlocks.CARVED_CHAIR_CREST.get().defaultBlockState();
		case STUDY_DESK_PIER -> CivilizationBlocks.STUDY_DESK_PIER.get().defaultBlockState();
		case STUDY_DESK_SPAN -> CivilizationBlocks.STUDY_DESK_SPAN.get().defaultBlockState();
		case STUDY_DESK_RETURN -> CivilizationBlocks.STUDY_DESK_RETURN.get().defaultBlockState();
		case STUDY_RESEARCH_FOLIO -> CivilizationBlocks.STUDY_RESEARCH_FOLIO.get().defaultBlockState();
		case STUDY_MUSIC_CYLINDER -> CivilizationBlocks.STUDY_MUSIC_CYLINDER.get().defaultBlockState();
		case STUDY_BRASS_TELESCOPE -> CivilizationBlocks.STUDY_BRASS_TELESCOPE.get().defaultBlockState();
		case STUDY_TABLE_ARMILLARY -> CivilizationBlocks.STUDY_TABLE_ARMILLARY.get().defaultBlockState();
		case STUDY_BOUND_ARCHIVES -> CivilizationBlocks.STUDY_BOUND_ARCHIVES.get().defaultBlockState();
		case STUDY_SCROLL_PIGEONHOLES -> CivilizationBlocks.STUDY_SCROLL_PIGEONHOLES.get().defaultBlockState();
		case STUDY_KEEPSAKES -> CivilizationBlocks.STUDY_KEEPSAKES.get().defaultBlockState();
		case STUDY_RECORD_CASE -> CivilizationBlocks.STUDY_RECORD_CASE.get().defaultBlockState();
		case STUDY_FIELD_SATCHEL -> CivilizationBlocks.STUDY_FIELD_SATCHEL.get().defaultBlockState();
		};
	}

	@Override
	protected MapCodec<? extends ChunkGenerator> codec() {
		return CODEC;
	}

	/** Material state oriented for its position in the given column. */
	public static BlockState materialState(ArenaLayout.Material material, VoyageLayout.Column column,
			int y, boolean restored) {
		// Looks up the unrotated default and applies the same orientation rules as terrain
		// generation, so callers outside the generator get matching blocks.
		return orient(materialState(material), column, y, restored);
	}

	/**
	 * Returns the state untouched unless it has a horizontal facing or a pillar axis property.
	 * Otherwise it picks between structure-authored rotation and route-based facing.
	 */
	private static BlockState orient(BlockState state, VoyageLayout.Column column, int y, boolean restored) {
		EnumProperty<Direction> facing = HorizontalDirectionalBlock.FACING;
		EnumProperty<Direction.Axis> axis = RotatedPillarBlock.AXIS;
		if (!state.hasProperty(facing) && !state.hasProperty(axis)) return state;
		// A block counts as authored only when the column has a ruin and VoyageArchitecture has an
		// entry at this height. The null check on ruin() runs first, so at() is never called for
		// columns without a ruin.
		boolean authored = column.ruin() != null && VoyageArchitecture.at(column, y, restored) != null;
		if (!authored) {
			// If a column has both an aqueduct and a route, the aqueduct's direction wins.
			VoyageInfrastructure.Route route = column.aqueduct() != null ? column.aqueduct() : column.route();
			// Route direction is applied only to facing blocks. Axis-only blocks in unauthored
			// columns keep their default axis. Route facing 1, 2 and 3 map to east, south and
			// west, and any other value gives north.
			if (route != null && state.hasProperty(facing)) return state.setValue(facing,
					switch (route.facing()) {
						case 1 -> Direction.EAST;
						case 2 -> Direction.SOUTH;
						case 3 -> Direction.WEST;
						default -> Direction.NORTH;
					});
			return state;
		}
		// Authored blocks are rotated by their own turn relative to the ruin's turn, which
		// orientAuthored turns into a facing or axis.
		int turn = VoyageArchitecture.orientation(column, y, restored);
		return orientAuthored(state, turn, column.ruin().turn());
	}

	/** Orients an authored material by its turn relative to the structure's turn. */
	public static BlockState restoredState(ArenaLayout.Material material, int turn, int structureTurn) {
		return orientAuthored(materialState(material), turn, structureTurn);
	}

	/**
	 * Facing blocks get floorMod(turn - structureTurn, 4) mapped to N/E/S/W. For example, turn 0
	 * with structureTurn 1 gives floorMod(-1, 4) = 3, which is WEST. floorMod keeps negative
	 * differences in the range 0..3. Facing is checked first, so a block with both properties is
	 * only given a facing.
	 */
	private static BlockState orientAuthored(BlockState state, int turn, int structureTurn) {
		EnumProperty<Direction> facing = HorizontalDirectionalBlock.FACING;
		EnumProperty<Direction.Axis> axis = RotatedPillarBlock.AXIS;
		if (state.hasProperty(facing)) {
			return state.setValue(facing, switch (Math.floorMod(turn - structureTurn, 4)) {
				case 1 -> Direction.EAST;
				case 2 -> Direction.SOUTH;
				case 3 -> Direction.WEST;
				default -> Direction.NORTH;
			});
		}
		// Only CivilizationAxisBlock blocks have their axis set. Other pillar blocks, such as
		// quartz pillars or basalt, keep their default axis here.
		if (state.getBlock() instanceof CivilizationAxisBlock) {
			// Turn 1 means X, turn 2 means Z, and any other turn means vertical Y. An odd
			// structure turn swaps X and Z but leaves Y alone. For example, turn 1 with
			// structureTurn 3 starts as X and becomes Z.
			Direction.Axis value = turn == 1 ? Direction.Axis.X : turn == 2 ? Direction.Axis.Z : Direction.Axis.Y;
			if ((structureTurn & 1) != 0 && value != Direction.Axis.Y)
				value = value == Direction.Axis.X ? Direction.Axis.Z : Direction.Axis.X;
			return state.setValue(axis, value);
		}
		return state;
	}

	private BlockState state(VoyageLayout.Column column, int y) {
		// Reads from the cached array and always passes restored as false. Terrain, heightmaps and
		// base columns therefore all use the unrestored variant of authored structures.
		return orient(states[VoyageLayout.at(column, y).ordinal()], column, y, false);
	}

	@Override
	public CompletableFuture<ChunkAccess> buildTerrain(ChunkAccess chunk, Blender blender, RandomState random,
			StructureManager structures, BiomeManager biomes, WorldGenRegion region, Set<Holder<Biome>> possibleBiomes) {
		// A single mutable position is reused for every block in the chunk to avoid creating one
		// object per placement.
		BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
		// The two worldgen heightmaps are updated by hand as blocks are placed, because this
		// method writes blocks directly instead of using noise-based filling.
		Heightmap surface = chunk.getOrCreateHeightmapUnprimed(Heightmap.Types.WORLD_SURFACE_WG);
		Heightmap ocean = chunk.getOrCreateHeightmapUnprimed(Heightmap.Types.OCEAN_FLOOR_WG);
		// sx and sz are the chunk's minimum world corner. The loop variables x and z are local
		// offsets from 0 to 15, and the world position is sx + x, sz + z.
		int sx = chunk.getPos().getMinBlockX(), sz = chunk.getPos().getMinBlockZ();
		for (int x = 0; x < 16; x++) for (int z = 0; z < 16; z++) {
			VoyageLayout.Column column = VoyageLayout.column(sx + x, sz + z);
			// Heights run from 0 up to and including column.top(). Nothing is written above the
			// top, and air results are skipped, so those positions and the heightmaps are left as
			// they were.
			for (int y = 0; y <= column.top(); y++) {
				BlockState state = state(column, y);
				if (state.isAir()) continue;
				chunk.setBlockState(pos.set(sx + x, y, sz + z), state, 0);
				// Heightmaps take local x and z but world y. This matches the absolute y used for
				// placement, which works because the minimum Y is 0.
				surface.update(x, y, z, state);
				ocean.update(x, y, z, state);
			}
		}
		// All work is done synchronously on the calling thread, so an already-completed future is
		// returned.
		return CompletableFuture.completedFuture(chunk);
	}

	/**
	 * Left empty, so no mobs are spawned at chunk generation.
	 */
	@Override
	public void spawnOriginalMobs(WorldGenRegion region) {
	}

	/**
	 * Matches the 512-entry array built in getBaseColumn.
	 */
	@Override
	public int getGenDepth() { return 512; }

	@Override
	public int getSeaLevel() { return 52; }

	/**
	 * Matches the loops in buildTerrain, getBaseHeight and getBaseColumn, which all start at y 0.
	 */
	@Override
	public int getMinY() { return 0; }

	/**
	 * Scans downward from the column top and returns one above the first block that passes the
	 * heightmap type's opacity test. For example, if the top is 80 and the first matching block is
	 * at 79, it returns 80. It returns 0 when no block matches.
	 */
	@Override
	public int getBaseHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor level, RandomState random) {
		VoyageLayout.Column column = VoyageLayout.column(x, z);
		for (int y = column.top(); y >= 0; y--) {
			if (type.isOpaque().test(state(column, y))) return y + 1;
		}
		return 0;
	}

	@Override
	public NoiseColumn getBaseColumn(int x, int z, LevelHeightAccessor level, RandomState random) {
		VoyageLayout.Column column = VoyageLayout.column(x, z);
		// Unlike buildTerrain, this fills the full 512-block depth, including heights above
		// column.top(). Each entry comes from the same state() lookup.
		BlockState[] blocks = new BlockState[512];
		for (int y = 0; y < blocks.length; y++) blocks[y] = state(column, y);
		// The column's minimum Y is 0, matching getMinY, so array index equals world y.
		return new NoiseColumn(0, blocks);
	}

	@Override
	public void addDebugScreenInfo(List<String> lines, RandomState random, BlockPos pos, SamplerContext samplerContext) {
		// Adds the same fixed line to the debug screen whatever the position or random state.
		lines.add("Scorched Architect: Sovereign Summit | arena origin 0, 177, 0");
	}
}
