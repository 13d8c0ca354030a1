// Stand-in for Minecraft's net.minecraft.world.level.Level, written from the mod's callers.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * A world: block states kept in chunks (made by the chunk source the first time they are touched),
 * block entities, entities, weather and time. Server and client levels extend it.
 */
public abstract class Level implements LevelAccessor {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("overworld"));
    public static final ResourceKey<Level> NETHER = ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("the_nether"));
    public static final ResourceKey<Level> END = ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("the_end"));
    public static final ResourceKey<Level> f_46428_ = OVERWORLD;

    /** A sound played in the level, kept so a reader (the launcher, a test) can see it by name. */
    public record PlayedSound(Identifier sound, SoundSource source, double x, double y, double z, float volume, float pitch) {}

    public final boolean isClientSide;
    public final boolean f_46443_;
    protected final RandomSource random = RandomSource.create();
    private final ResourceKey<Level> dimension;
    private final DimensionType dimensionType;
    private final RegistryAccess registryAccess;
    protected final Map<UUID, Entity> entitiesByUuid = new LinkedHashMap<>();
    protected final Map<Integer, Entity> entitiesById = new HashMap<>();
    protected final Map<BlockEntity, BlockEntityTicker<BlockEntity>> tickingBlockEntities = new LinkedHashMap<>();
    private final WorldBorder worldBorder = new WorldBorder();
    private final LevelLightEngine lightEngine = new LevelLightEngine();
    private final List<PlayedSound> sounds = new ArrayList<>();
    private int soundsPlayed;
    private final net.minecraft.world.level.gamerules.GameRules gameRules = new net.minecraft.world.level.gamerules.GameRules();
    private LevelData.RespawnData respawnData;
    protected long gameTime;
    protected long dayTime;
    private float rainLevel;
    private float thunderLevel;
    private int nextEntityId = 1;
    private net.minecraft.world.damagesource.DamageSources damageSources;
    private final net.minecraft.world.TickRateManager tickRateManager = new net.minecraft.world.TickRateManager();

    protected Level(ResourceKey<Level> dimension, DimensionType dimensionType, RegistryAccess registryAccess, boolean isClientSide) {
        this.dimension = dimension;
        this.dimensionType = dimensionType;
        this.registryAccess = registryAccess;
        this.isClientSide = isClientSide;
        this.f_46443_ = isClientSide;
        this.respawnData = LevelData.RespawnData.of(dimension, new BlockPos(0, Math.max(dimensionType.minY(), 64), 0), 0.0F, 0.0F);
    }

    public abstract ChunkSource getChunkSource();

    // ---- identity and properties ----
    public ResourceKey<Level> dimension() { return dimension; }
    public ResourceKey<Level> m_46472_() { return dimension(); }
    @Override public DimensionType dimensionType() { return dimensionType; }
    @Override public RegistryAccess registryAccess() { return registryAccess; }
    public RegistryAccess m_9598_() { return registryAccess(); }
    @Override public boolean isClientSide() { return isClientSide; }
    @Override public int getMinY() { return dimensionType.minY(); }
    @Override public int getHeight() { return dimensionType.height(); }
    @Override public RandomSource getRandom() { return random; }
    @Override public long getGameTime() { return gameTime; }
    public long getDayTime() { return dayTime; }
    public void setDayTime(long time) { dayTime = time; }
    public long getOverworldClockTime() { return getDayTime(); }
    /** The time of this level's default clock (the day cycle). */
    public long getDefaultClockTime() { return getDayTime(); }
    public WorldBorder getWorldBorder() { return worldBorder; }
    public WorldBorder m_6857_() { return getWorldBorder(); }
    public LevelLightEngine getLightEngine() { return lightEngine; }
    public net.minecraft.world.level.gamerules.GameRules getGameRules() { return gameRules; }
    public GameRules m_46469_() { return new GameRules(getGameRules()); }
    public LevelData.RespawnData getRespawnData() { return respawnData; }
    /**
     * Always 63 in this stub; in Minecraft a server level takes its sea level from the dimension's
     * chunk generator.
     */
    @Override public int getSeaLevel() { return 63; }
    public int getNextEntityId() { return nextEntityId++; }
    public net.minecraft.world.TickRateManager tickRateManager() { return tickRateManager; }
    public net.minecraft.world.damagesource.DamageSources damageSources() {
        if (damageSources == null) damageSources = new net.minecraft.world.damagesource.DamageSources(registryAccess);
        return damageSources;
    }
    public net.minecraft.world.damagesource.DamageSources m_269111_() { return damageSources(); }
    public boolean mayInteract(Entity entity, BlockPos pos) { return worldBorder.isWithinBounds(pos); }
    private net.minecraft.world.attribute.EnvironmentAttributeSystem environmentAttributes;
    /** The level's environment values (sky light, clouds...): the layers the game adds for the level, built when first read. */
    public net.minecraft.world.attribute.EnvironmentAttributeSystem environmentAttributes() {
        if (environmentAttributes == null) {
            var builder = net.minecraft.world.attribute.EnvironmentAttributeSystem.builder();
            net.minecraft.world.attribute.EnvironmentAttributeSystem.addDynamicLayers(builder, this);
            environmentAttributes = builder.build();
        }
        return environmentAttributes;
    }
    public net.minecraft.world.clock.ClockManager clockManager() {
        return definition -> new net.minecraft.world.clock.ClockInstance() {
            @Override public long totalTicks() { return dayTime; }
            @Override public float partialTick() { return 0.0F; }
            @Override public float rate() { return 1.0F; }
            @Override public boolean isPaused() { return false; }
        };
    }

    // ---- weather ----
    public float getRainLevel(float partial) { return rainLevel; }
    /**
     * This and getRainLevel ignore the partial tick and return the current level; Minecraft blends
     * the previous and current levels by it.
     */
    public float getThunderLevel(float partial) { return thunderLevel; }
    public void setRainLevel(float v) { rainLevel = Math.max(0, Math.min(1, v)); }
    public void setThunderLevel(float v) { thunderLevel = Math.max(0, Math.min(1, v)); }
    public boolean isRaining() { return rainLevel > 0.2F; }
    /** What falls at a position: nothing unless it rains and the sky is open above; else the biome's kind. */
    public Biome.Precipitation precipitationAt(BlockPos pos) {
        if (!isRaining() || !canSeeSky(pos)) return Biome.Precipitation.NONE;
        if (getHeightmapPos(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING, pos).getY() > pos.getY()) return Biome.Precipitation.NONE;
        return getBiome(pos).value().getPrecipitationAt(pos, getSeaLevel());
    }
    public boolean isThundering() { return dimensionType.hasSkyLight() && !dimensionType.hasCeiling() && thunderLevel > 0.9F; }
    public float m_46722_(float p) { return getRainLevel(p); }
    public float m_46661_(float p) { return getThunderLevel(p); }
    public boolean m_46471_() { return isRaining(); }
    public boolean m_46470_() { return isThundering(); }
    public void m_46734_(float v) { setRainLevel(v); }
    public void m_46707_(float v) { setThunderLevel(v); }

    // ---- chunks ----
    @Override public ChunkAccess getChunk(int x, int z, ChunkStatus status, boolean create) { return getChunkSource().getChunk(x, z, status, create); }
    public LevelChunk getChunk(int x, int z) { return (LevelChunk) getChunk(x, z, ChunkStatus.FULL, true); }
    public LevelChunk getChunkAt(BlockPos pos) { return getChunk(pos.getX() >> 4, pos.getZ() >> 4); }
    @Override public LevelChunk m_6325_(int x, int z) { return getChunk(x, z); }
    /**
     * Answers from the world border alone, so a chunk that was never loaded still counts; in
     * Minecraft this asks the chunk source whether the chunk is loaded.
     */
    @Override public boolean hasChunk(int x, int z) {
        return worldBorder.isWithinBounds(x * 16 + 8, z * 16 + 8);
    }
    @Override public int getHeight(Heightmap.Types type, int x, int z) {
        return getChunk(x >> 4, z >> 4).getHeight(type, x, z) + 1;
    }
    /**
     * Every position gets plains, or a fresh default biome when the registry has no plains;
     * Minecraft asks the dimension's biome source.
     */
    @Override public Holder<Biome> getUncachedNoiseBiome(int x, int y, int z) {
        Registry<Biome> biomes = registryAccess.lookupOrThrow(Registries.BIOME);
        Biome plains = biomes.getValue(Identifier.withDefaultNamespace("plains"));
        return plains != null ? biomes.wrapAsHolder(plains) : Holder.direct(new Biome(true, 0.8F));
    }

    // ---- blocks ----
    @Override public BlockState getBlockState(BlockPos pos) {
        // Plain air here; Minecraft returns void air for positions above or below the build
        // height.
        if (isOutsideBuildHeight(pos)) return Blocks.AIR.defaultBlockState();
        return getChunkAt(pos).getBlockState(pos);
    }
    @Override public BlockEntity getBlockEntity(BlockPos pos) {
        if (isOutsideBuildHeight(pos)) return null;
        return getChunkAt(pos).getBlockEntity(pos.immutable());
    }
    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) { return setBlock(pos, state, Block.UPDATE_ALL); }
    public boolean m_46597_(BlockPos pos, BlockState state) { return setBlockAndUpdate(pos, state); }

    @Override public boolean setBlock(BlockPos pos, BlockState state, int flags) { return setBlock(pos, state, flags, 512); }

    /**
     * A client level that reads a server level's chunks is a mirror: its blocks change when the
     * server's do, and it writes none itself.
     */
    private boolean mirror() { return isClientSide && getChunkSource() instanceof net.minecraft.server.level.ServerChunkCache; }

    @Override public boolean setBlock(BlockPos pos, BlockState state, int flags, int recursionLeft) {
        if (isOutsideBuildHeight(pos) || mirror()) return false;
        pos = pos.immutable();
        LevelChunk chunk = getChunkAt(pos);
        BlockState old = chunk.setBlockState(pos, state, flags);
        if (old == null) return false;
        boolean blockChanged = old.getBlock() != state.getBlock();
        if (blockChanged && old.hasBlockEntity()) {
            BlockEntity removed = getBlockEntity(pos);
            if (removed != null && !isClientSide) removed.preRemoveSideEffects(pos, old);
            removeBlockEntity(pos);
        }
        if (!isClientSide && blockChanged && this instanceof net.minecraft.server.level.ServerLevel server)
            old.affectNeighborsAfterRemoval(server, pos, false);
        if (!isClientSide) state.onPlace(this, pos, old, false);
        if (state.hasBlockEntity() && getBlockEntity(pos) == null && state.getBlock() instanceof EntityBlock eb) {
            BlockEntity be = eb.newBlockEntity(pos, state);
            if (be != null) setBlockEntity(be);
        } else if (getBlockEntity(pos) != null) {
            getBlockEntity(pos).setBlockState(state);
        }
        lightEngine.checkBlock(pos);
        sendBlockUpdated(pos, old, state, flags);
        if ((flags & Block.UPDATE_NEIGHBORS) != 0 && !isClientSide) updateNeighborsAt(pos, state.getBlock());
        if ((flags & Block.UPDATE_KNOWN_SHAPE) == 0 && recursionLeft > 0) {
            int nextFlags = flags & ~(Block.UPDATE_NEIGHBORS | Block.UPDATE_SUPPRESS_DROPS);
            old.getBlock().updateIndirectNeighbourShapes(old, this, pos, nextFlags, recursionLeft - 1);
            for (Direction d : Direction.values()) {
                BlockPos np = pos.relative(d);
                if (!isChunkGenerated(np)) continue;
                BlockState neighbor = getBlockState(np);
                if (neighbor.isAir()) continue;
                BlockState updated = neighbor.getBlock().updateShape(neighbor, this, this, np, d.getOpposite(), pos, state, random);
                if (updated == neighbor) continue;
                // A neighbour whose shape update leaves air breaks (with drops), as Block.updateOrDestroy does.
                if (updated.isAir() && !isClientSide) destroyBlock(np, (flags & Block.UPDATE_SUPPRESS_DROPS) == 0, null, recursionLeft - 1);
                else setBlock(np, updated, nextFlags, recursionLeft - 1);
            }
            state.getBlock().updateIndirectNeighbourShapes(state, this, pos, nextFlags, recursionLeft - 1);
        }
        onBlockStateChange(pos, old, state);
        return true;
    }

    /** Called once a write has changed the block at pos; the server level reacts to it. */
    public void onBlockStateChange(BlockPos pos, BlockState old, BlockState now) {}

    /** Updates spread only into chunks that exist already (they don't make new chunks generate). */
    private boolean isChunkGenerated(BlockPos pos) {
        return !isOutsideBuildHeight(pos) && getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4) != null;
    }

    @Override public boolean destroyBlock(BlockPos pos, boolean drop, Entity breaker, int recursionLeft) {
        BlockState state = getBlockState(pos);
        if (state.isAir()) return false;
        if (drop) Block.dropResources(state, this, pos, getBlockEntity(pos), breaker, net.minecraft.world.item.ItemStack.EMPTY);
        // Where a fluid is present the old state is kept whole; Minecraft puts the fluid's own
        // block state there and also plays the block-break effect, which this stub never does.
        return setBlock(pos, state.getFluidState().isEmpty() ? Blocks.AIR.defaultBlockState() : state, Block.UPDATE_ALL, recursionLeft);
    }

    public void updateNeighborsAt(BlockPos pos, Block source) {
        if (isClientSide) return;
        for (Direction d : Direction.values()) neighborChanged(pos.relative(d), source, pos);
    }
    public void neighborChanged(BlockPos pos, Block source, BlockPos from) {
        if (!isChunkGenerated(pos)) return;
        BlockState s = getBlockState(pos);
        if (!s.isAir()) s.getBlock().neighborChanged(s, this, pos, source, null, false);
    }
    @Override public void blockUpdated(BlockPos pos, Block block) { updateNeighborsAt(pos, block); }

    // ---- redstone signals (the game's SignalGetter) ----
    /** The signal the block at pos gives toward its neighbour on the given side; a conductor also passes on the strong signals around it. */
    public int getSignal(BlockPos pos, Direction side) {
        BlockState state = getBlockState(pos);
        int signal = state.getSignal(this, pos, side);
        return state.isRedstoneConductor(this, pos) ? Math.max(signal, getDirectSignalTo(pos)) : signal;
    }
    /** The strongest strong signal the six neighbours give into pos. */
    public int getDirectSignalTo(BlockPos pos) {
        int best = 0;
        for (Direction d : Direction.values()) best = Math.max(best, getBlockState(pos.relative(d)).getDirectSignal(this, pos.relative(d), d));
        return best;
    }
    public boolean hasSignal(BlockPos pos, Direction side) { return getSignal(pos, side) > 0; }
    public boolean hasNeighborSignal(BlockPos pos) {
        for (Direction d : Direction.values()) if (hasSignal(pos.relative(d), d)) return true;
        return false;
    }

    /** What an explosion may break. */
    public enum ExplosionInteraction { NONE, BLOCK, MOB, TNT, TRIGGER }
    /** An explosion here; the server's level carries it out (a client's shows nothing). */
    public void explode(Entity source, double x, double y, double z, float radius, ExplosionInteraction interaction) {}

    /** Tells watchers (a mirrored client level) that a block changed. */
    public void sendBlockUpdated(BlockPos pos, BlockState old, BlockState now, int flags) {}
    public void destroyBlockProgress(int breakerId, BlockPos pos, int progress) {}

    public void setBlockEntity(BlockEntity be) {
        BlockPos pos = be.getBlockPos().immutable();
        if (isOutsideBuildHeight(pos) || mirror()) return;
        BlockEntity old = getChunkAt(pos).getBlockEntity(pos);
        if (old != null && old != be) removeBlockEntity(pos);
        be.setLevel(this);
        getChunkAt(pos).setBlockEntity(be);
        BlockState state = getBlockState(pos);
        if (state.getBlock() instanceof EntityBlock eb) {
            @SuppressWarnings("unchecked")
            BlockEntityTicker<BlockEntity> ticker = (BlockEntityTicker<BlockEntity>) eb.getTicker(this, state, (net.minecraft.world.level.block.entity.BlockEntityType<BlockEntity>) be.getType());
            if (ticker != null) tickingBlockEntities.put(be, ticker);
        }
    }
    public void removeBlockEntity(BlockPos pos) {
        if (mirror()) return;
        BlockEntity be = getChunkAt(pos).removeBlockEntity(pos.immutable());
        if (be != null) {
            be.setRemoved();
            tickingBlockEntities.remove(be);
        }
    }
    protected void tickBlockEntities() {
        for (Map.Entry<BlockEntity, BlockEntityTicker<BlockEntity>> e : new ArrayList<>(tickingBlockEntities.entrySet())) {
            BlockEntity be = e.getKey();
            if (be.isRemoved()) { tickingBlockEntities.remove(be); continue; }
            e.getValue().tick(this, be.getBlockPos(), be.getBlockState(), be);
        }
    }

    // ---- entities ----
    public boolean addFreshEntity(Entity entity) {
        if (entity == null || entity.isRemoved()) return false;
        if (!isClientSide && net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                new net.neoforged.neoforge.event.entity.EntityJoinLevelEvent(entity, this)).isCanceled()) return false;
        entitiesByUuid.put(entity.getUUID(), entity);
        entitiesById.put(entity.getId(), entity);
        entity.onAddedToLevel();
        return true;
    }
    public boolean m_7967_(Entity entity) { return addFreshEntity(entity); }
    /** Drops an entity from the level's lists (it was removed, or moved to another level). */
    public void removeEntity(Entity entity) {
        if (entitiesByUuid.remove(entity.getUUID()) != null) {
            entitiesById.remove(entity.getId());
            if (!isClientSide) net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                new net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent(entity, this));
        }
    }
    public Entity getEntity(int id) { return entitiesById.get(id); }
    public Entity getEntity(UUID id) { return entitiesByUuid.get(id); }
    public Iterable<Entity> getAllEntities() { return new ArrayList<>(entitiesByUuid.values()); }
    public Iterable<Entity> entitiesForRendering() { return getAllEntities(); }
    public void broadcastEntityEvent(Entity entity, byte event) {}

    @Override public List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> predicate) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : entitiesByUuid.values())
            if (e != except && !e.isRemoved() && e.getBoundingBox().intersects(box) && (predicate == null || predicate.test(e))) out.add(e);
        // As NeoForge's Level does: the parts of multipart entities are found too.
        for (Entity e : partEntities())
            if (e != except && e.getBoundingBox().intersects(box) && (predicate == null || predicate.test(e))) out.add(e);
        return out;
    }
    @Override public <T extends Entity> List<T> getEntities(EntityTypeTest<Entity, T> type, AABB box, Predicate<? super T> predicate) {
        List<T> out = new ArrayList<>();
        for (Entity e : entitiesByUuid.values()) {
            if (e.isRemoved() || !e.getBoundingBox().intersects(box)) continue;
            T t = type.tryCast(e);
            if (t != null && (predicate == null || predicate.test(t))) out.add(t);
        }
        for (Entity e : partEntities()) {
            T t = e.getBoundingBox().intersects(box) ? type.tryCast(e) : null;
            if (t != null && (predicate == null || predicate.test(t))) out.add(t);
        }
        return out;
    }
    /** The parts of the level's live multipart entities. */
    private List<Entity> partEntities() {
        List<Entity> parts = new ArrayList<>();
        for (Entity e : entitiesByUuid.values())
            if (!e.isRemoved() && e.isMultipartEntity() && e.getParts() != null)
                for (Entity part : e.getParts()) if (part != null) parts.add(part);
        return parts;
    }
    @Override public List<? extends Player> players() {
        List<Player> out = new ArrayList<>();
        for (Entity e : entitiesByUuid.values()) if (e instanceof Player p && !p.isRemoved()) out.add(p);
        return out;
    }

    // ---- sound and particles ----
    @Override public void playSound(Entity except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
        playSound(except, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, sound, source, volume, pitch);
    }
    /**
     * The sound is only recorded in a list kept to the newest 1024 entries; in Minecraft a server
     * level sends it to nearby players and a client level plays it.
     */
    public void playSound(Entity except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
        if (sound == null) return;
        synchronized (sounds) {
            sounds.add(new PlayedSound(sound.location(), source, x, y, z, volume, pitch));
            soundsPlayed++;
            if (sounds.size() > 1024) sounds.remove(0);
        }
    }
    public void playSound(Entity except, double x, double y, double z, Holder<SoundEvent> sound, SoundSource source, float volume, float pitch) {
        playSound(except, x, y, z, sound.value(), source, volume, pitch);
    }
    public void playSound(Entity except, Entity at, SoundEvent sound, SoundSource source, float volume, float pitch) {
        playSound(except, at.getX(), at.getY(), at.getZ(), sound, source, volume, pitch);
    }
    public void m_5594_(Player except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
        playSound(except, pos, sound, source, volume, pitch);
    }
    public void playLocalSound(double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch, boolean distanceDelay) {
        playSound(null, x, y, z, sound, source, volume, pitch);
    }
    public void playLocalSound(BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch, boolean distanceDelay) {
        playSound(null, pos, sound, source, volume, pitch);
    }
    /** How many sounds have been played here in all. */
    public int soundsPlayed() {
        synchronized (sounds) { return soundsPlayed; }
    }
    /** The sounds played after the first {@code count} (those still kept), oldest first. */
    public List<PlayedSound> soundsSince(int count) {
        synchronized (sounds) {
            int skip = Math.max(0, sounds.size() - (soundsPlayed - count));
            return List.copyOf(sounds.subList(Math.min(skip, sounds.size()), sounds.size()));
        }
    }
    @Override public void addParticle(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {}
    public void addParticle(ParticleOptions particle, boolean force, double x, double y, double z, double dx, double dy, double dz) {}
    public void addAlwaysVisibleParticle(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {}

    /**
     * Empty body, so no block tick ever runs; in Minecraft this schedules the block to tick after
     * the delay.
     */
    @Override public void scheduleTick(BlockPos pos, Block block, int delay) {}

    /** NeoForge's block capability lookup: the capability's providers answer for the block here. */
    public <T, C> T getCapability(net.neoforged.neoforge.capabilities.BlockCapability<T, C> capability, BlockPos pos, C context) {
        return capability.getCapability(this, pos, getBlockState(pos), getBlockEntity(pos), context);
    }
    @Override public MinecraftServer getServer() { return null; }

    @Override public String toString() { return getClass().getSimpleName() + "[" + dimension.identifier() + "]"; }
}
