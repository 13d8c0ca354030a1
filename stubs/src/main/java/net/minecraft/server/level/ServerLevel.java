// Stand-in for Minecraft's net.minecraft.server.level.ServerLevel, written from the mod's callers.
package net.minecraft.server.level;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.storage.DimensionDataStorage;

/**
 * A server world: it belongs to a MinecraftServer, generates its chunks with its chunk generator,
 * runs scheduled block ticks, ticks block entities and entities, and keeps its saved data.
 */
public class ServerLevel extends Level implements WorldGenLevel {
    private record ScheduledTick(BlockPos pos, Block block, long due) {}

    private final MinecraftServer server;
    private final ServerChunkCache chunkSource;
    private final DimensionDataStorage dataStorage;
    private final long seed;
    private final LongSet forcedChunks = new LongOpenHashSet();
    private final List<ScheduledTick> scheduledTicks = new ArrayList<>();
    private int particlesSent;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, DimensionType type, ChunkGenerator generator, long seed) {
        super(dimension, type, server.registryAccess(), false);
        this.server = server;
        this.seed = seed;
        this.chunkSource = new ServerChunkCache(this, generator);
        Path dir = server.getWorldPath(net.minecraft.world.level.storage.LevelResource.ROOT)
            .resolve("dimensions").resolve(dimension.identifier().getNamespace()).resolve(dimension.identifier().getPath()).resolve("data");
        // The game's chunk cache makes the dimension's folder (and its data folder) as the level is created.
        try {
            java.nio.file.Files.createDirectories(dir);
        } catch (java.io.IOException e) {
            // As the game does, a folder that cannot be made is only logged; saving reports it again.
        }
        this.dataStorage = new DimensionDataStorage(dir, server.registryAccess());
    }

    @Override public MinecraftServer getServer() { return server; }
    @Override public ServerChunkCache getChunkSource() { return chunkSource; }
    public ServerChunkCache m_7726_() { return getChunkSource(); }
    @Override public ServerLevel getLevel() { return this; }
    /** The game updates its points of interest here; the host keeps none. */
    @Override public void onBlockStateChange(BlockPos pos, BlockState old, BlockState now) {}
    @Override public long getSeed() { return seed; }
    public DimensionDataStorage getDataStorage() { return dataStorage; }
    @Override public int getSeaLevel() { return chunkSource.getGenerator() == null ? super.getSeaLevel() : chunkSource.getGenerator().getSeaLevel(); }
    /** The generator's biome at the spot, as the biome registry holds it when the registry knows it. */
    @Override public net.minecraft.core.Holder<net.minecraft.world.level.biome.Biome> getUncachedNoiseBiome(int x, int y, int z) {
        ChunkGenerator generator = chunkSource.getGenerator();
        if (generator == null) return super.getUncachedNoiseBiome(x, y, z);
        var holder = generator.getBiomeSource().getNoiseBiome(x, y, z);
        var key = holder.unwrapKey();
        if (key.isPresent()) {
            var registered = registryAccess().lookupOrThrow(net.minecraft.core.registries.Registries.BIOME).get(key.get());
            if (registered.isPresent() && registered.get().isBound()) return registered.get();
        }
        return holder;
    }
    public net.minecraft.world.item.crafting.RecipeManager recipeAccess() { return server.getRecipeManager(); }
    public net.minecraft.world.item.crafting.RecipeManager m_7465_() { return recipeAccess(); }
    public net.minecraft.world.level.GameRules m_46469_() { return super.m_46469_(); }
    @Override public net.minecraft.world.level.gamerules.GameRules getGameRules() { return server.getGameRules(); }

    // ---- players and entities ----
    @Override @SuppressWarnings("unchecked")
    public List<ServerPlayer> players() { return (List<ServerPlayer>) super.players(); }
    public List<ServerPlayer> m_6907_() { return players(); }
    public void addNewPlayer(ServerPlayer player) { addPlayer(player); }
    public void m_8834_(ServerPlayer player) { addNewPlayer(player); }
    public void addPlayer(ServerPlayer player) {
        Entity existing = getEntity(player.getUUID());
        if (existing != null && existing != player) removeEntity(existing);
        addFreshEntity(player);
    }
    public void removePlayerImmediately(ServerPlayer player, Entity.RemovalReason reason) { player.remove(reason); removeEntity(player); }
    public void m_143261_(ServerPlayer player, Entity.RemovalReason reason) { removePlayerImmediately(player, reason); }
    public boolean addFreshEntityWithPassengers(Entity entity) {
        if (!addFreshEntity(entity)) return false;
        for (Entity passenger : entity.getPassengers()) addFreshEntityWithPassengers(passenger);
        return true;
    }
    @Override public Entity getEntity(UUID id) { return super.getEntity(id); }
    public Entity m_8791_(UUID id) { return getEntity(id); }
    /**
     * Always true here; the game answers from whether the chunk's entities are loaded.
     */
    public boolean areEntitiesLoaded(long chunk) { return true; }
    public boolean m_143319_(long chunk) { return areEntitiesLoaded(chunk); }
    /**
     * Any loaded chunk counts here, while the game needs the chunk to be entity-ticking.
     */
    public boolean isPositionEntityTicking(BlockPos pos) { return hasChunkAt(pos); }
    public boolean m_143340_(BlockPos pos) { return isPositionEntityTicking(pos); }

    // ---- chunks ----
    public boolean setChunkForced(int x, int z, boolean forced) {
        long key = ChunkPos.pack(x, z);
        // Kept only in this set and never saved, unlike the game, which keeps forced chunks across
        // restarts.
        boolean changed = forced ? forcedChunks.add(key) : forcedChunks.remove(key);
        if (forced) getChunk(x, z);
        return changed;
    }
    public boolean m_8602_(int x, int z, boolean forced) { return setChunkForced(x, z, forced); }
    public LongSet getForcedChunks() { return forcedChunks; }
    public LongSet m_8902_() { return getForcedChunks(); }

    // ---- ticking ----
    @Override public void scheduleTick(BlockPos pos, Block block, int delay) {
        // Each call queues a tick, even one already queued for the same spot and block; the game
        // schedules such a duplicate only once.
        scheduledTicks.add(new ScheduledTick(pos.immutable(), block, gameTime + Math.max(1, delay)));
    }
    /** Advances the game time and the time of day by one tick. */
    protected void tickTime() {
        gameTime++;
        // Always advances here; the game holds the time of day still while its daylight rule is
        // off.
        dayTime++;
    }
    /** A scheduled tick falls due: the block ticks if it is still there. */
    private void tickBlock(BlockPos pos, Block block) {
        BlockState state = getBlockState(pos);
        if (state.is(block)) state.tick(this, pos, random);
    }
    /** One game tick: time, scheduled block ticks, block entities, then entities (removed ones leave). */
    public void tick(BooleanSupplier haveTime) {
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.tick.LevelTickEvent.Pre(haveTime, this));
        tickTime();
        List<ScheduledTick> due = new ArrayList<>();
        for (Iterator<ScheduledTick> it = scheduledTicks.iterator(); it.hasNext(); ) {
            ScheduledTick t = it.next();
            if (t.due() <= gameTime) { due.add(t); it.remove(); }
        }
        for (ScheduledTick t : due) tickBlock(t.pos(), t.block());
        tickBlockEntities();
        for (Entity e : getAllEntities()) {
            if (e.isRemoved()) { removeEntity(e); continue; }
            if (tickRateManager().isEntityFrozen(e)) continue;
            // NeoForge's entity tick events around each tick (Pre may skip it).
            if (net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.tick.EntityTickEvent.Pre(e)).isCanceled()) continue;
            if (e.isPassenger()) e.rideTick(); else e.tick(); // a passenger ticks as a rider
            net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.tick.EntityTickEvent.Post(e));
            if (e.isRemoved()) removeEntity(e);
        }
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.tick.LevelTickEvent.Post(haveTime, this));
    }

    @Override public void explode(Entity source, double x, double y, double z, float radius, ExplosionInteraction interaction) {
        // NONE does nothing here, whereas the game still explodes and only spares the blocks.
        if (interaction != ExplosionInteraction.NONE) new net.minecraft.world.level.ServerExplosion(this, source, x, y, z, radius).explode();
    }

    // ---- effects ----
    public <T extends ParticleOptions> int sendParticles(T particle, double x, double y, double z, int count, double dx, double dy, double dz, double speed) {
        // Only counted, never sent; this returns every player in the level, where the game counts
        // just the nearby players it sent to.
        particlesSent += Math.max(1, count);
        return players().size();
    }
    public <T extends ParticleOptions> boolean sendParticles(ServerPlayer player, T particle, boolean overrideLimiter, boolean alwaysShow,
                                                               double x, double y, double z, int count, double dx, double dy, double dz, double speed) {
        particlesSent += Math.max(1, count);
        // True for any player in this level, with none of the game's distance check.
        return player != null && player.level() == this;
    }
    public <T extends ParticleOptions> int sendParticles(T particle, boolean overrideLimiter, boolean alwaysShow,
                                                           double x, double y, double z, int count, double dx, double dy, double dz, double speed) {
        return sendParticles(particle, x, y, z, count, dx, dy, dz, speed);
    }
    /** How many particles this level has sent (the stand-in draws none). */
    public int particlesSent() { return particlesSent; }

    /**
     * Writes only the saved data; the game also saves the level's chunks.
     */
    public void save() { dataStorage.saveAndJoin(); }
}
