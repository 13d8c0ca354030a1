// Stand-in for Minecraft's net.minecraft.server.level.WorldGenRegion, written from the mod's callers.
package net.minecraft.server.level;

import java.util.List;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;

/** The view a generator gets of the chunk being generated: writes inside it go to the chunk, the rest reads the level. */
public class WorldGenRegion implements WorldGenLevel {
    private final ServerLevel level;
    private final ChunkAccess center;

    public WorldGenRegion(ServerLevel level, ChunkAccess center) {
        this.level = level;
        this.center = center;
    }

    public ChunkAccess getCenter() { return center; }
    @Override public ServerLevel getLevel() { return level; }
    @Override public long getSeed() { return level.getSeed(); }
    @Override public MinecraftServer getServer() { return level.getServer(); }
    @Override public RegistryAccess registryAccess() { return level.registryAccess(); }
    @Override public RandomSource getRandom() { return level.getRandom(); }
    @Override public long getGameTime() { return level.getGameTime(); }
    @Override public boolean isClientSide() { return false; }
    @Override public int getMinY() { return level.getMinY(); }
    @Override public int getHeight() { return level.getHeight(); }
    @Override public int getSeaLevel() { return level.getSeaLevel(); }
    @Override public DimensionType dimensionType() { return level.dimensionType(); }
    @Override public Holder<Biome> getUncachedNoiseBiome(int x, int y, int z) { return level.getUncachedNoiseBiome(x, y, z); }

    private boolean inCenter(BlockPos pos) { return pos.getX() >> 4 == center.getPos().x && pos.getZ() >> 4 == center.getPos().z; }

    /**
     * The stub's region is this one chunk: reads and writes at any position outside it go straight
     * to the level. Minecraft's WorldGenRegion spans the neighbouring chunks too and refuses
     * writes beyond them.
     */
    @Override public BlockState getBlockState(BlockPos pos) { return inCenter(pos) ? center.getBlockState(pos) : level.getBlockState(pos); }
    @Override public BlockEntity getBlockEntity(BlockPos pos) { return inCenter(pos) ? center.getBlockEntity(pos) : level.getBlockEntity(pos); }
    @Override public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        return inCenter(pos) ? center.setBlockState(pos, state, flags) != null : level.setBlock(pos, state, flags);
    }
    /**
     * Air is set even where the block is already air, and drop and breaker are ignored.
     * Minecraft's version returns false on air and can drop the block's items.
     */
    @Override public boolean destroyBlock(BlockPos pos, boolean drop, Entity breaker, int recursionLeft) { return setBlock(pos, net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(), 3); }
    @Override public ChunkAccess getChunk(int x, int z, ChunkStatus status, boolean create) {
        return x == center.getPos().x && z == center.getPos().z ? center : level.getChunk(x, z, status, create);
    }
    @Override public boolean hasChunk(int x, int z) { return level.hasChunk(x, z); }
    @Override public int getHeight(Heightmap.Types type, int x, int z) { return getChunk(x >> 4, z >> 4).getHeight(type, x, z) + 1; }
    @Override public void scheduleTick(BlockPos pos, Block block, int delay) { level.scheduleTick(pos, block, delay); }
    @Override public void playSound(Entity except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {}
    @Override public void addParticle(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {}
    @Override public void blockUpdated(BlockPos pos, Block block) {}
    /**
     * Both entity queries and players() pass through to the live level here, whereas Minecraft's
     * WorldGenRegion returns empty lists for them.
     */
    @Override public List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> predicate) { return level.getEntities(except, box, predicate); }
    @Override public <T extends Entity> List<T> getEntities(EntityTypeTest<Entity, T> type, AABB box, Predicate<? super T> predicate) { return level.getEntities(type, box, predicate); }
    @Override public List<? extends Player> players() { return level.players(); }
    /**
     * The entity goes into the level at once, not into the chunk being generated as in Minecraft.
     */
    public boolean addFreshEntity(Entity entity) { return level.addFreshEntity(entity); }
}
