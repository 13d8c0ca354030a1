// Stand-in for Minecraft's net.minecraft.world.level.chunk.ChunkAccess, written from the mod's callers.
package net.minecraft.world.level.chunk;

import it.unimi.dsi.fastutil.longs.LongSet;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

/** A 16-wide column of sections with its heightmaps, block entities and structure references. */
public abstract class ChunkAccess implements BlockGetter {
    protected final ChunkPos chunkPos;
    protected final LevelHeightAccessor heightAccessor;
    protected final LevelChunkSection[] sections;
    protected final Map<Heightmap.Types, Heightmap> heightmaps = new EnumMap<>(Heightmap.Types.class);
    protected final Map<BlockPos, BlockEntity> blockEntities = new LinkedHashMap<>();
    private final Map<Structure, LongSet> structureReferences = new HashMap<>();
    private final Map<Structure, StructureStart> structureStarts = new HashMap<>();
    protected long inhabitedTime;

    protected ChunkAccess(ChunkPos pos, LevelHeightAccessor heightAccessor) {
        this.chunkPos = pos;
        this.heightAccessor = heightAccessor;
        this.sections = new LevelChunkSection[Math.max(1, heightAccessor.getHeight() >> 4)];
        for (int i = 0; i < sections.length; i++) sections[i] = new LevelChunkSection();
    }

    public ChunkPos getPos() { return chunkPos; }
    @Override public int getMinY() { return heightAccessor.getMinY(); }
    @Override public int getHeight() { return heightAccessor.getHeight(); }
    public LevelChunkSection[] getSections() { return sections; }

    @Override public BlockState getBlockState(BlockPos pos) {
        int i = getSectionIndex(pos.getY());
        if (i < 0 || i >= sections.length) return net.minecraft.world.level.block.Blocks.AIR.defaultBlockState();
        return sections[i].getBlockState(pos.getX(), pos.getY(), pos.getZ());
    }

    /** Stores the state and updates the heightmaps; returns the previous state (null when nothing changed). */
    public BlockState setBlockState(BlockPos pos, BlockState state, int flags) {
        // The flags are ignored, and no onPlace call, block-entity removal or light update
        // follows, while Minecraft's chunk reacts to the change according to the flags.
        int i = getSectionIndex(pos.getY());
        if (i < 0 || i >= sections.length) return null;
        BlockState old = sections[i].setBlockState(pos.getX(), pos.getY(), pos.getZ(), state);
        if (old == state) return null;
        for (Heightmap map : heightmaps.values()) map.update(pos.getX() & 15, pos.getY(), pos.getZ() & 15, state);
        return old;
    }
    public BlockState setBlockState(BlockPos pos, BlockState state) { return setBlockState(pos, state, 3); }

    public Heightmap getOrCreateHeightmapUnprimed(Heightmap.Types type) {
        return heightmaps.computeIfAbsent(type, t -> new Heightmap(this, t));
    }
    /** The first free Y above the highest block counted by the type (primes the map on first use). */
    public int getHeight(Heightmap.Types type, int x, int z) {
        Heightmap map = heightmaps.get(type);
        if (map == null) {
            map = getOrCreateHeightmapUnprimed(type);
            for (int cx = 0; cx < 16; cx++)
                for (int cz = 0; cz < 16; cz++)
                    for (int y = getMaxY(); y >= getMinY(); y--) {
                        BlockState s = getBlockState(new BlockPos(chunkPos.getMinBlockX() + cx, y, chunkPos.getMinBlockZ() + cz));
                        if (type.isOpaque().test(s)) { map.update(cx, y, cz, s); break; }
                    }
        }
        return map.getFirstAvailable(x & 15, z & 15) - 1;
    }

    @Override public BlockEntity getBlockEntity(BlockPos pos) { return blockEntities.get(pos); }
    /**
     * Stores the entity without Minecraft's checks: it is kept even when the block there has no
     * block entity, and a replaced one is not marked removed.
     */
    public void setBlockEntity(BlockEntity be) { blockEntities.put(be.getBlockPos().immutable(), be); }
    public BlockEntity removeBlockEntity(BlockPos pos) { return blockEntities.remove(pos); }
    public Map<BlockPos, BlockEntity> getBlockEntities() { return blockEntities; }

    public Map<Structure, LongSet> getAllReferences() { return structureReferences; }
    public Map<Structure, StructureStart> getAllStarts() { return structureStarts; }
    public StructureStart getStartForStructure(Structure s) { return structureStarts.get(s); }

    public long getInhabitedTime() { return inhabitedTime; }
}
