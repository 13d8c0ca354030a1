package com.dorrolia.scorchedarchitect.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.nio.file.Path;

import com.dorrolia.scorchedarchitect.core.LegacyArenaLayout;
import host.ModLoader;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.api.distmarker.Dist;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The legacy arena generator fills a chunk the first time the level touches it. */
class LegacyAshenChunkGeneratorTest {
    @TempDir static Path dir;

    @BeforeAll
    static void loadMod() {
        new ModLoader("com.dorrolia.scorchedarchitect.ScorchedArchitectMod", Dist.DEDICATED_SERVER, line -> {}).load();
    }

    @Test
    void touchedChunkHoldsTheGeneratorsColumnsUpToTheSurface() {
        MinecraftServer server = new MinecraftServer(dir, 0L);
        BiomeSource biomes = new BiomeSource(new Holder.Reference<>(null,
                ResourceKey.create(Registries.BIOME, Identifier.parse("scorchedarchitect:ashen_colosseum")), new Biome(false, 2.0F)));
        LegacyAshenChunkGenerator generator = new LegacyAshenChunkGenerator(biomes);
        ResourceKey<Level> key = ResourceKey.create(Registries.DIMENSION, Identifier.parse("scorchedarchitect:ashen_colosseum"));
        ServerLevel level = new ServerLevel(server, key, new DimensionType(false, false, 0, 256, key.identifier()), generator, 0L);

        // The arena centre, a gate, the wall ring and the dunes outside it.
        for (int[] xz : new int[][]{{0, 0}, {2, 30}, {-57, 40}, {85, -3}, {120, 131}}) {
            NoiseColumn expected = generator.getBaseColumn(xz[0], xz[1], level, null);
            int top = LegacyArenaLayout.column(xz[0], xz[1]).top();
            for (int y = 0; y <= top; y++)
                assertSame(expected.getBlock(y), level.getBlockState(new BlockPos(xz[0], y, xz[1])), "y " + y + " at " + xz[0] + "," + xz[1]);
            assertEquals(generator.getBaseHeight(xz[0], xz[1], Heightmap.Types.WORLD_SURFACE_WG, level, null),
                    level.getHeight(Heightmap.Types.WORLD_SURFACE_WG, xz[0], xz[1]));
        }
    }
}
