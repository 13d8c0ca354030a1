/*
 * Builds terrain with no noise. Each column comes from LegacyArenaLayout, and each height is
 * mapped to a block through the ordinal-indexed states table. buildTerrain writes those blocks and
 * the two worldgen heightmaps. getBaseHeight and getBaseColumn read the same lookup, so their
 * answers agree with the placed blocks. The world is fixed to heights 0 through 255.
 */
package com.dorrolia.scorchedarchitect.world;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.dorrolia.scorchedarchitect.core.LegacyArenaLayout;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.level.levelgen.densityfunction.SamplerContext;

/** Chunk generator that fills each column from the fixed legacy arena layout. */
public final class LegacyAshenChunkGenerator extends ChunkGenerator {
    /**
     * Only the biome source is stored, since the layout itself is built in.
     */
    public static final MapCodec<LegacyAshenChunkGenerator> CODEC = RecordCodecBuilder.mapCodec(instance -> instance
            .group(BiomeSource.CODEC.fieldOf("biome_source").forGetter(ChunkGenerator::getBiomeSource))
            .apply(instance, LegacyAshenChunkGenerator::new));

    /**
     * Indexed by the ordinal of the value LegacyArenaLayout.at returns, so the order must follow
     * that enum's constants. A constant past the end throws. Repeated entries map two layout
     * values to the same block.
     */
    private final BlockState[] states = {
            Blocks.AIR.defaultBlockState(), Blocks.BEDROCK.defaultBlockState(),
            WorldContent.ABYSSAL_STONE.get().defaultBlockState(),
            WorldContent.SOVEREIGN_TILES.get().defaultBlockState(),
            WorldContent.SOVEREIGN_TILES.get().defaultBlockState(),
            WorldContent.CINDER_BRICKS.get().defaultBlockState(),
            WorldContent.RELIC_BASALT.get().defaultBlockState(),
            WorldContent.ENGRAVED_BASALT.get().defaultBlockState(),
            WorldContent.BLACK_SAND.get().defaultBlockState(), Blocks.LAVA.defaultBlockState(),
            Blocks.NETHERRACK.defaultBlockState(), Blocks.FIRE.defaultBlockState(),
            WorldContent.EMBER_LANTERN.get().defaultBlockState(),
            WorldContent.EMBER_LANTERN.get().defaultBlockState(),
            Blocks.TINTED_GLASS.defaultBlockState()
    };

    public LegacyAshenChunkGenerator(BiomeSource biomes) { super(biomes); }
    @Override protected MapCodec<? extends ChunkGenerator> codec() { return CODEC; }

    private BlockState state(LegacyArenaLayout.Column c, int y) {
        return states[LegacyArenaLayout.at(c, y).ordinal()];
    }

    @Override public CompletableFuture<ChunkAccess> buildTerrain(ChunkAccess chunk, Blender blender,
            RandomState random, StructureManager structures, BiomeManager biomes, WorldGenRegion region,
            Set<Holder<Biome>> possibleBiomes) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // Blocks are set directly on the chunk, so both heightmaps are updated by hand as each
        // block is placed.
        Heightmap surface = chunk.getOrCreateHeightmapUnprimed(Heightmap.Types.WORLD_SURFACE_WG);
        Heightmap ocean = chunk.getOrCreateHeightmapUnprimed(Heightmap.Types.OCEAN_FLOOR_WG);
        // These are the chunk's minimum world coordinates. x and z stay local (0 to 15) for the
        // heightmap updates.
        int sx = chunk.getPos().getMinBlockX(), sz = chunk.getPos().getMinBlockZ();
        for (int x = 0; x < 16; x++) for (int z = 0; z < 16; z++) {
            var c = LegacyArenaLayout.column(sx + x, sz + z);
            // Nothing above the column's top is written.
            for (int y = 0; y <= c.top(); y++) {
                BlockState b = state(c, y);
                // Air is skipped since an ungenerated chunk already reads as air.
                if (!b.isAir()) { chunk.setBlockState(pos.set(sx + x, y, sz + z), b, 0); surface.update(x, y, z, b); ocean.update(x, y, z, b); }
            }
        }
        // All work happens on the calling thread, so the future is returned already complete.
        return CompletableFuture.completedFuture(chunk);
    }

    @Override public void spawnOriginalMobs(WorldGenRegion region) {}
    /**
     * Together with getMinY this sets heights 0 to 255, matching the 256-entry array in
     * getBaseColumn.
     */
    @Override public int getGenDepth() { return 256; }
    @Override public int getSeaLevel() { return 64; }
    @Override public int getMinY() { return 0; }

    @Override public int getBaseHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor level, RandomState random) {
        var c = LegacyArenaLayout.column(x, z);
        // Scans down from the column top and returns one above the first block the heightmap type
        // counts as opaque. For example, a first match at y 72 gives 73, and no match gives 0.
        for (int y = c.top(); y >= 0; y--) if (type.isOpaque().test(state(c, y))) return y + 1;
        return 0;
    }

    @Override public NoiseColumn getBaseColumn(int x, int z, LevelHeightAccessor level, RandomState random) {
        // Covers the full height from y 0, including heights above the column's top.
        var c = LegacyArenaLayout.column(x, z); BlockState[] b = new BlockState[256];
        for (int y = 0; y < b.length; y++) b[y] = state(c, y);
        return new NoiseColumn(0, b);
    }

    @Override public void addDebugScreenInfo(List<String> lines, RandomState random, BlockPos pos,
            SamplerContext samplerContext) {
        // Shown on the debug screen for any position in this generator.
        lines.add("Scorched Architect: Ashen Colosseum | arena origin 0, 73, 0");
    }
}
