// Stand-in for Minecraft's net.minecraft.world.level.LevelReader, written from the mod's callers.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public interface LevelReader extends BlockGetter {
    ChunkAccess getChunk(int x, int z, ChunkStatus status, boolean create);
    boolean hasChunk(int x, int z);
    int getHeight(Heightmap.Types type, int x, int z);
    int getSeaLevel();
    DimensionType dimensionType();
    RegistryAccess registryAccess();
    Holder<Biome> getUncachedNoiseBiome(int x, int y, int z);

    default ChunkAccess getChunk(int x, int z) { return getChunk(x, z, ChunkStatus.FULL, true); }
    default ChunkAccess getChunk(int x, int z, ChunkStatus status) { return getChunk(x, z, status, true); }
    default ChunkAccess getChunk(BlockPos pos) { return getChunk(pos.getX() >> 4, pos.getZ() >> 4); }
    default ChunkAccess m_46865_(BlockPos pos) { return getChunk(pos); }
    default ChunkAccess m_6325_(int x, int z) { return getChunk(x, z); }
    default boolean hasChunkAt(BlockPos pos) { return hasChunk(pos.getX() >> 4, pos.getZ() >> 4); }
    default boolean hasChunkAt(int x, int z) { return hasChunk(x >> 4, z >> 4); }
    default boolean m_46805_(BlockPos pos) { return hasChunkAt(pos); }
    default boolean isLoaded(BlockPos pos) { return hasChunkAt(pos); }
    default boolean hasChunksAt(BlockPos a, BlockPos b) {
        for (int x = a.getX() >> 4; x <= b.getX() >> 4; x++)
            for (int z = a.getZ() >> 4; z <= b.getZ() >> 4; z++) if (!hasChunk(x, z)) return false;
        return true;
    }
    default boolean isEmptyBlock(BlockPos pos) { return getBlockState(pos).isAir(); }
    /**
     * Reads the biome straight from the 4-block cell holding the position, without the seeded
     * jitter that the game's BiomeManager adds at biome edges.
     */
    default Holder<Biome> getBiome(BlockPos pos) { return getUncachedNoiseBiome(pos.getX() >> 2, pos.getY() >> 2, pos.getZ() >> 2); }
    default BlockPos getHeightmapPos(Heightmap.Types type, BlockPos pos) { return new BlockPos(pos.getX(), getHeight(type, pos.getX(), pos.getZ()), pos.getZ()); }
    default <T> HolderLookup<T> holderLookup(ResourceKey<? extends Registry<? extends T>> key) { return registryAccess().lookupOrThrow(key); }

    /**
     * Only occluding, non-air blocks above close the sky here, while the game instead checks that
     * the sky light at the position is at its maximum.
     */
    default boolean canSeeSky(BlockPos pos) {
        if (!dimensionType().hasSkyLight()) return false;
        for (int y = pos.getY() + 1; y <= getMaxY(); y++) {
            BlockState s = getBlockState(new BlockPos(pos.getX(), y, pos.getZ()));
            if (s.canOcclude() && !s.isAir()) return false;
        }
        return true;
    }
    /** Sky light is 15 under open sky; block light falls off by one per block from the brightest nearby emitter. */
    default int getBrightness(LightLayer layer, BlockPos pos) {
        if (layer == LightLayer.SKY) return canSeeSky(pos) ? 15 : 0;
        int best = getLightEmission(pos);
        // Emitters within 8 blocks each way are counted (a bright emitter further off adds little).
        for (int dx = -8; dx <= 8 && best < 15; dx++)
            for (int dy = -8; dy <= 8; dy++)
                for (int dz = -8; dz <= 8; dz++) {
                    int dist = Math.abs(dx) + Math.abs(dy) + Math.abs(dz);
                    if (dist == 0 || dist >= 15) continue;
                    int e = getLightEmission(pos.offset(dx, dy, dz)) - dist;
                    if (e > best) best = e;
                }
        return Math.max(0, best);
    }
    default int getMaxLocalRawBrightness(BlockPos pos) { return Math.max(getBrightness(LightLayer.SKY, pos), getBrightness(LightLayer.BLOCK, pos)); }

    default Iterable<VoxelShape> getBlockCollisions(Entity entity, AABB box) {
        List<VoxelShape> out = new ArrayList<>();
        CollisionContext ctx = CollisionContext.of(entity);
        int x0 = (int) Math.floor(box.minX - 1.0E-7) - 1, x1 = (int) Math.floor(box.maxX + 1.0E-7) + 1;
        int y0 = (int) Math.floor(box.minY - 1.0E-7) - 1, y1 = (int) Math.floor(box.maxY + 1.0E-7) + 1;
        int z0 = (int) Math.floor(box.minZ - 1.0E-7) - 1, z1 = (int) Math.floor(box.maxZ + 1.0E-7) + 1;
        for (int x = x0; x <= x1; x++)
            for (int y = Math.max(y0, getMinY()); y <= Math.min(y1, getMaxY()); y++)
                for (int z = z0; z <= z1; z++) {
                    BlockPos p = new BlockPos(x, y, z);
                    BlockState s = getBlockState(p);
                    if (s.isAir()) continue;
                    VoxelShape shape = s.getCollisionShape(this, p, ctx);
                    if (shape.isEmpty()) continue;
                    VoxelShape moved = shape.move(x, y, z);
                    for (AABB b : moved.toAabbs()) if (b.intersects(box)) { out.add(moved); break; }
                }
        return out;
    }
    default boolean containsAnyLiquid(AABB box) {
        for (int x = (int) Math.floor(box.minX); x < Math.ceil(box.maxX); x++)
            for (int y = (int) Math.floor(box.minY); y < Math.ceil(box.maxY); y++)
                for (int z = (int) Math.floor(box.minZ); z < Math.ceil(box.maxZ); z++)
                    if (!getFluidState(new BlockPos(x, y, z)).isEmpty()) return true;
        return false;
    }
}
