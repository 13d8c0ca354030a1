// Stand-in for Minecraft's net.minecraft.world.level.chunk.ChunkSource, written from the mod's callers.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.lighting.LevelLightEngine;

public abstract class ChunkSource {
    public abstract ChunkAccess getChunk(int x, int z, ChunkStatus status, boolean create);
    public abstract LevelChunk getChunkNow(int x, int z);
    public abstract LevelLightEngine getLightEngine();

    public LevelChunk getChunk(int x, int z, boolean create) { return (LevelChunk) getChunk(x, z, ChunkStatus.FULL, create); }
    public boolean hasChunk(int x, int z) { return getChunkNow(x, z) != null; }
    /**
     * This stub always returns 0, whereas Minecraft reports how many chunks are loaded.
     */
    public int getLoadedChunksCount() { return 0; }
    public LevelChunk m_7131_(int x, int z) { return getChunkNow(x, z); }
}
