package com.dorrolia.scorchedarchitect.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import host.Session;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import org.junit.jupiter.api.Test;

/** The arena dimension, loaded from the mod's data, fills a chunk with its generator the first time it is touched; the retired colosseum is absent. */
class ArenaChunkGeneratorTest {
    @Test
    void touchedChunksHoldTheGeneratorsColumnsUpToTheSurface() {
        assertNull(Session.get().game.server().getLevel(WorldContent.LEGACY_ARENA));
        ServerLevel level = Session.get().game.server().getLevel(WorldContent.ARENA);
        assertNotNull(level);
        ChunkGenerator generator = level.getChunkSource().getGenerator();
        // The arena centre, a gate, the wall ring and the ground outside it.
        for (int[] xz : new int[][]{{0, 0}, {2, 30}, {-57, 40}, {85, -3}, {120, 131}}) {
            NoiseColumn expected = generator.getBaseColumn(xz[0], xz[1], level, null);
            int surface = generator.getBaseHeight(xz[0], xz[1], Heightmap.Types.WORLD_SURFACE_WG, level, null);
            for (int y = generator.getMinY(); y < surface; y++)
                assertSame(expected.getBlock(y), level.getBlockState(new BlockPos(xz[0], y, xz[1])), "y " + y + " at " + xz[0] + "," + xz[1]);
            assertEquals(surface, level.getHeight(Heightmap.Types.WORLD_SURFACE_WG, xz[0], xz[1]), "surface at " + xz[0] + "," + xz[1]);
        }
    }
}
