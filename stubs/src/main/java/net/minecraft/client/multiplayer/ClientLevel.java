// Stand-in for Minecraft's net.minecraft.client.multiplayer.ClientLevel, written from the mod's callers.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.Minecraft;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.CardinalLighting;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/** The client's copy of a level: the entities it was told about, its sky effects and its particles. */
public class ClientLevel extends Level {
    private final Map<Integer, Entity> entitiesById = new LinkedHashMap<>();
    private final ParticleEngine particleEngine = new ParticleEngine();
    private DimensionSpecialEffects effects = new DimensionSpecialEffects.OverworldEffects();
    private final CardinalLighting cardinalLighting = CardinalLighting.DEFAULT;

    public ClientLevel(ResourceKey<Level> dimension) {
        super(dimension, true);
        particleEngine.setLevel(this);
    }

    public ParticleEngine particleEngine() { return particleEngine; }

    public void addEntity(Entity entity) {
        Entity old = entitiesById.put(entity.getId(), entity);
        if (old != null && old != entity) removeEntity(old.getId(), Entity.RemovalReason.DISCARDED);
        entitiesById.put(entity.getId(), entity);
    }
    public void removeEntity(int id, Entity.RemovalReason reason) {
        Entity entity = entitiesById.remove(id);
        if (entity != null) entity.setRemoved(reason);
    }
    @Override public Entity getEntity(int id) { return entitiesById.get(id); }
    public Iterable<Entity> entitiesForRendering() { return List.copyOf(entitiesById.values()); }
    public Collection<Entity> clientEntities() { return List.copyOf(entitiesById.values()); }
    public int getEntityCount() { return entitiesById.size(); }

    public DimensionSpecialEffects effects() { return effects; }
    /** effects */
    public DimensionSpecialEffects m_104583_() { return effects(); }
    public void setEffects(DimensionSpecialEffects effects) { this.effects = effects; }
    public CardinalLighting cardinalLighting() { return cardinalLighting; }

    /** hasChunkAt */
    public boolean m_46805_(BlockPos pos) { return hasChunkAt(pos); }
    /** getBlockState */
    public BlockState m_8055_(BlockPos pos) { return getBlockState(pos); }

    @Override public void addParticle(ParticleOptions options, double x, double y, double z, double xd, double yd, double zd) {
        particleEngine.createParticle(options, x, y, z, xd, yd, zd);
    }
    public void addAlwaysVisibleParticle(ParticleOptions options, double x, double y, double z, double xd, double yd, double zd) {
        addParticle(options, x, y, z, xd, yd, zd);
    }

    /** The client's tick: entities it holds tick, then particles. */
    public void tickEntities() {
        for (Entity entity : new ArrayList<>(entitiesById.values())) {
            if (entity.isRemoved()) { entitiesById.remove(entity.getId()); continue; }
            entity.tick();
        }
        particleEngine.tick();
    }
}
