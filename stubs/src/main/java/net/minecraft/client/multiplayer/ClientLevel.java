// Stand-in for Minecraft's net.minecraft.client.multiplayer.ClientLevel, written from the mod's callers.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.CardinalLighting;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.dimension.DimensionType;

/**
 * The client's copy of a level. Its blocks are read through the chunk source it is given (the host
 * passes its server level's, so the client sees the same blocks); its entities are the ones the
 * client was told about; particles go to the client's particle engine and sounds to its sound manager.
 */
public class ClientLevel extends Level implements net.minecraft.world.level.BlockAndTintGetter {
    private final ChunkSource chunkSource;
    /** The server level this copy mirrors (time and weather follow it), or null. */
    private Level source;
    private DimensionSpecialEffects effects;
    private CardinalLighting cardinalLighting = CardinalLighting.DEFAULT;

    public ClientLevel(ResourceKey<Level> dimension, DimensionType type, RegistryAccess registries, ChunkSource chunkSource) {
        super(dimension, type, registries, true);
        this.chunkSource = chunkSource;
        this.effects = DimensionSpecialEffects.forType(type); // by the type's "effects" id
    }

    /** The client copy of the running integrated server's level of that dimension. */
    public ClientLevel(ResourceKey<Level> dimension) { this(dimension, serverLevel(dimension)); }

    private ClientLevel(ResourceKey<Level> dimension, Level source) {
        this(dimension, source.dimensionType(), source.registryAccess(), source.getChunkSource());
        this.source = source;
    }

    public void setSource(Level source) { this.source = source; }

    /**
     * The entities the client sees: its own (the local player) and, standing in for the entity
     * packets a server would send, the mirrored level's entities (those with the UUID of one of its
     * own are left out, so the server's copy of the local player is not seen twice).
     */
    private List<Entity> visibleEntities() {
        List<Entity> out = new ArrayList<>(entitiesByUuid.values());
        if (source != null)
            for (Entity e : source.getAllEntities()) if (!entitiesByUuid.containsKey(e.getUUID())) out.add(e);
        return out;
    }

    @Override public Entity getEntity(int id) {
        Entity own = entitiesById.get(id);
        if (own != null || source == null) return own;
        Entity mirrored = source.getEntity(id);
        return mirrored != null && !entitiesByUuid.containsKey(mirrored.getUUID()) ? mirrored : null;
    }
    @Override public Entity getEntity(java.util.UUID id) {
        Entity own = entitiesByUuid.get(id);
        return own != null || source == null ? own : source.getEntity(id);
    }
    @Override public Iterable<Entity> getAllEntities() { return visibleEntities(); }
    @Override public Iterable<Entity> entitiesForRendering() { return visibleEntities(); }

    @Override public List<Entity> getEntities(Entity except, net.minecraft.world.phys.AABB box,
                                              java.util.function.Predicate<? super Entity> predicate) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : visibleEntities())
            if (e != except && !e.isRemoved() && e.getBoundingBox().intersects(box) && (predicate == null || predicate.test(e))) out.add(e);
        return out;
    }
    @Override public <T extends Entity> List<T> getEntities(net.minecraft.world.level.entity.EntityTypeTest<Entity, T> type,
                                                            net.minecraft.world.phys.AABB box, java.util.function.Predicate<? super T> predicate) {
        List<T> out = new ArrayList<>();
        for (Entity e : visibleEntities()) {
            if (e.isRemoved() || !e.getBoundingBox().intersects(box)) continue;
            T t = type.tryCast(e);
            if (t != null && (predicate == null || predicate.test(t))) out.add(t);
        }
        return out;
    }

    /** The players this client knows, all of them client players. */
    @Override public List<net.minecraft.client.player.AbstractClientPlayer> players() {
        List<net.minecraft.client.player.AbstractClientPlayer> out = new ArrayList<>();
        for (var p : super.players()) if (p instanceof net.minecraft.client.player.AbstractClientPlayer c) out.add(c);
        return out;
    }

    @Override public long getGameTime() { return source != null ? source.getGameTime() : gameTime; }
    @Override public long getDayTime() { return source != null ? source.getDayTime() : super.getDayTime(); }
    @Override public float getRainLevel(float partial) { return source != null ? source.getRainLevel(partial) : super.getRainLevel(partial); }
    @Override public float getThunderLevel(float partial) { return source != null ? source.getThunderLevel(partial) : super.getThunderLevel(partial); }

    private static Level serverLevel(ResourceKey<Level> dimension) {
        var server = net.neoforged.neoforge.server.ServerLifecycleHooks.getCurrentServer();
        Level level = server == null ? null : server.getLevel(dimension);
        if (level == null) throw new IllegalStateException("No server level " + dimension + " for the client to mirror");
        return level;
    }

    @Override public ChunkSource getChunkSource() { return chunkSource; }

    /** The client's particle engine (Minecraft's). */
    public ParticleEngine particleEngine() { return Minecraft.getInstance().particleEngine; }

    /** An entity the client now knows about (replacing any with the same id). */
    public void addEntity(Entity entity) {
        Entity old = entitiesById.get(entity.getId());
        if (old != null && old != entity) removeEntity(old);
        entitiesById.put(entity.getId(), entity);
        entitiesByUuid.put(entity.getUUID(), entity);
    }
    public void removeEntity(int id, Entity.RemovalReason reason) {
        Entity entity = entitiesById.get(id);
        if (entity == null) return;
        removeEntity(entity);
        entity.setRemoved(reason);
    }
    public int getEntityCount() { return entitiesById.size(); }


    public DimensionSpecialEffects effects() { return effects; }
    /** effects */
    public DimensionSpecialEffects m_104583_() { return effects(); }
    public void setEffects(DimensionSpecialEffects effects) { this.effects = effects; }
    public CardinalLighting cardinalLighting() { return cardinalLighting; }
    public void setCardinalLighting(CardinalLighting lighting) { this.cardinalLighting = lighting; }

    /** hasChunkAt */
    public boolean m_46805_(BlockPos pos) { return hasChunkAt(pos); }
    /** getBlockState */
    public BlockState m_8055_(BlockPos pos) { return getBlockState(pos); }

    @Override public void addParticle(ParticleOptions options, double x, double y, double z, double xd, double yd, double zd) {
        particleEngine().createParticle(options, x, y, z, xd, yd, zd);
    }
    @Override public void addParticle(ParticleOptions options, boolean force, double x, double y, double z, double xd, double yd, double zd) {
        addParticle(options, x, y, z, xd, yd, zd);
    }
    public void addAlwaysVisibleParticle(ParticleOptions options, double x, double y, double z, double xd, double yd, double zd) {
        addParticle(options, x, y, z, xd, yd, zd);
    }

    /** A sound here plays on the client's sound manager (and is kept in the level's list too). */
    @Override public void playSound(Entity except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
        super.playSound(except, x, y, z, sound, source, volume, pitch);
        if (sound == null) return;
        Minecraft.getInstance().getSoundManager().play(new SimpleSoundInstance(sound, source, volume, pitch, getRandom(), x, y, z));
    }

    /** The client's tick: time passes, entities it holds tick, then particles. */
    public void tickEntities() {
        gameTime++;
        for (Entity entity : new ArrayList<>(entitiesById.values())) {
            if (entity.isRemoved()) { removeEntity(entity); continue; }
            entity.tick();
        }
        if (particleEngine().level() == this) particleEngine().tick();
    }

    /** The time the server says it is. */
    public void setGameTime(long time) { gameTime = time; }

    public List<Entity> clientEntities() { return List.copyOf(entitiesById.values()); }
}
