// The launcher's chunk generator for flat worlds: the overworld (with one jungle pyramid) and "minecraft:flat" dimensions.
package host;

import com.mojang.serialization.MapCodec;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.ChunkPos;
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
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.structures.JungleTempleStructure;
import net.minecraft.world.level.levelgen.densityfunction.SamplerContext;

/** Fills every column of a chunk with the same layers, bottom first, from minY up. */
public final class FlatGenerator extends ChunkGenerator {
    private final MapCodec<FlatGenerator> codec;
    private final int minY;
    private final List<BlockState> layers;
    /** The chunk holding the world's one jungle pyramid start, or null for a world without one. */
    private ChunkPos pyramid;

    public FlatGenerator(String biome, int minY, List<BlockState> layers) {
        super(new BiomeSource(new Holder.Reference<>(null,
                ResourceKey.create(Registries.BIOME, Identifier.parse(biome)), new Biome(false, 0.5F))));
        this.minY = minY;
        this.layers = List.copyOf(layers);
        // The codec wraps this very instance, so it writes no settings and decoding gives back
        // this same generator; vanilla's flat generator codec instead carries its layer settings.
        this.codec = MapCodec.unit(this);
    }

    /** Bedrock, stone, three of dirt and grass on top: the surface is y=63, a player stands at y=64. */
    public static FlatGenerator overworld() {
        java.util.ArrayList<BlockState> layers = new java.util.ArrayList<>();
        layers.add(Blocks.BEDROCK.defaultBlockState());
        for (int y = -63; y < 60; y++) layers.add(Blocks.STONE.defaultBlockState());
        for (int y = 60; y < 63; y++) layers.add(Blocks.DIRT.defaultBlockState());
        layers.add(Blocks.GRASS_BLOCK.defaultBlockState());
        FlatGenerator overworld = new FlatGenerator("minecraft:plains", -64, layers);
        overworld.pyramid = PYRAMID;
        return overworld;
    }

    /** Where the overworld's jungle pyramid starts: blocks x 96-107, z 0-14, on the grass. */
    public static final ChunkPos PYRAMID = new ChunkPos(6, 0);

    /** The jungle pyramid's start, in its chunk (minecraft:jungle_pyramid of the structure registry). */
    @Override
    public void createStructures(RegistryAccess registries, ChunkAccess chunk) {
        if (!chunk.getPos().equals(pyramid)) return;
        Structure structure = registries.lookupOrThrow(Registries.STRUCTURE).getValue(Identifier.withDefaultNamespace("jungle_pyramid"));
        if (structure instanceof JungleTempleStructure temple) chunk.getAllStarts().put(temple, temple.generate(pyramid, minY + layers.size()));
    }

    @Override
    protected MapCodec<? extends ChunkGenerator> codec() {
        return codec;
    }

    @Override
    public CompletableFuture<ChunkAccess> buildTerrain(ChunkAccess chunk, Blender blender, RandomState random,
            StructureManager structures, BiomeManager biomes, WorldGenRegion region, Set<Holder<Biome>> possibleBiomes) {
        int x0 = chunk.getPos().getMinBlockX();
        int z0 = chunk.getPos().getMinBlockZ();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int i = 0; i < layers.size(); i++) {
            BlockState state = layers.get(i);
            for (int x = 0; x < 16; x++) {
                for (int z = 0; z < 16; z++) {
                    chunk.setBlockState(pos.set(x0 + x, minY + i, z0 + z), state, 0);
                }
            }
        }
        return CompletableFuture.completedFuture(chunk);
    }

    @Override
    public void spawnOriginalMobs(WorldGenRegion region) {
    }

    @Override
    public int getGenDepth() {
        return Math.max(layers.size(), 1);
    }

    @Override
    public int getSeaLevel() {
        return minY + layers.size() - 1;
    }

    @Override
    public int getMinY() {
        return minY;
    }

    @Override
    public int getBaseHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor level, RandomState random) {
        // Gives the top of the layers for every heightmap type and ignores the block states;
        // vanilla's flat generator scans the layers downward for the first block that the
        // heightmap type counts.
        return minY + layers.size();
    }

    @Override
    public NoiseColumn getBaseColumn(int x, int z, LevelHeightAccessor level, RandomState random) {
        return new NoiseColumn(minY, layers.toArray(new BlockState[0]));
    }

    @Override
    public void addDebugScreenInfo(List<String> lines, RandomState random, BlockPos pos, SamplerContext samplerContext) {
        lines.add("Flat: " + layers.size() + " layers from y=" + minY);
    }
}
