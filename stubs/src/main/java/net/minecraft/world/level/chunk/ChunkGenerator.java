// Stand-in for Minecraft's net.minecraft.world.level.chunk.ChunkGenerator, written from the mod's callers.
package net.minecraft.world.level.chunk;

import com.mojang.serialization.MapCodec;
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
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.level.levelgen.densityfunction.SamplerContext;

/** Fills a chunk's terrain the first time the chunk is touched (see ServerChunkCache). */
public abstract class ChunkGenerator {
    protected final BiomeSource biomeSource;

    protected ChunkGenerator(BiomeSource biomeSource) { this.biomeSource = biomeSource; }

    public BiomeSource getBiomeSource() { return biomeSource; }

    /** Records the structure starts that begin in the chunk; a generator without structures records none. */
    public void createStructures(net.minecraft.core.RegistryAccess registries, ChunkAccess chunk) {}

    /** Builds the chunk's share of each structure start it holds (the structure step of decoration). */
    public void applyBiomeDecoration(net.minecraft.world.level.WorldGenLevel level, ChunkAccess chunk, StructureManager structures) {
        // Only structure pieces are built here; Minecraft's applyBiomeDecoration also places each
        // biome's features, such as ores and vegetation.
        net.minecraft.world.level.ChunkPos pos = chunk.getPos();
        var box = new net.minecraft.world.level.levelgen.structure.BoundingBox(pos.getMinBlockX(), level.getMinY(), pos.getMinBlockZ(),
                pos.getMinBlockX() + 15, level.getMaxY(), pos.getMinBlockZ() + 15);
        for (var start : List.copyOf(chunk.getAllStarts().values())) {
            start.placeInChunk(level, structures, this, net.minecraft.util.RandomSource.create(level.getSeed() ^ pos.pack()), box, pos);
        }
    }

    protected abstract MapCodec<? extends ChunkGenerator> codec();

    public abstract CompletableFuture<ChunkAccess> buildTerrain(ChunkAccess chunk, Blender blender, RandomState random,
        StructureManager structures, BiomeManager biomes, WorldGenRegion region, Set<Holder<Biome>> possibleBiomes);

    public abstract void spawnOriginalMobs(WorldGenRegion region);
    public abstract int getGenDepth();
    public abstract int getSeaLevel();
    public abstract int getMinY();
    public abstract int getBaseHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor level, RandomState random);
    public abstract NoiseColumn getBaseColumn(int x, int z, LevelHeightAccessor level, RandomState random);
    public abstract void addDebugScreenInfo(List<String> lines, RandomState random, BlockPos pos, SamplerContext samplerContext);

    /**
     * The nearest start of one of the structures, searched ring by ring out to radius chunks.
     * Starts are those recorded on chunks generated so far.
     */
    public com.mojang.datafixers.util.Pair<BlockPos, Holder<net.minecraft.world.level.levelgen.structure.Structure>> findNearestMapStructure(
            net.minecraft.server.level.ServerLevel level, net.minecraft.core.HolderSet<net.minecraft.world.level.levelgen.structure.Structure> structures,
            BlockPos from, int radius, boolean skipKnown) {
        // Only chunks already loaded are searched, through getChunkNow, and skipKnown is ignored;
        // Minecraft works out candidate chunks from the structures' placements and can find starts
        // in chunks not yet generated.
        int cx = from.getX() >> 4, cz = from.getZ() >> 4;
        for (int r = 0; r <= radius; r++)
            for (int dx = -r; dx <= r; dx++)
                for (int dz = -r; dz <= r; dz++) {
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != r) continue;
                    LevelChunk chunk = level.getChunkSource().getChunkNow(cx + dx, cz + dz);
                    if (chunk == null) continue;
                    for (Holder<net.minecraft.world.level.levelgen.structure.Structure> h : structures) {
                        var start = chunk.getStartForStructure(h.value());
                        if (start != null && start.isValid())
                            return com.mojang.datafixers.util.Pair.of(chunk.getPos().getWorldPosition(), h);
                    }
                }
        return null;
    }

}
