/*
 * Runs one tile of the Dyson shell wall, bound to a ScorchedArchitectEntity and placed from a
 * synced tag. bind snapshots the boss's wave, sector, start tick, pattern seed, arena radius,
 * angle, centre and colour. cell asks DysonWallMath for the tile's offset and size at the current
 * age, and positionTile applies that on every tick and on sync, so both sides place the tile from
 * game time. Collision is on only while DysonWallMath.active reports the tile active, and the
 * server discards the tile once it is too old or the boss leaves the attack that made it.
 */
package com.dorrolia.scorchedarchitect.entity;

import com.dorrolia.scorchedarchitect.core.Attack;
import com.dorrolia.scorchedarchitect.core.DysonWallMath;
import com.dorrolia.scorchedarchitect.core.SunderingRules;
import com.dorrolia.scorchedarchitect.port.PortEntityData;
import com.dorrolia.scorchedarchitect.port.TagSnapshot;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerEntity;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** One synchronized tile of the Dyson shell wall. */
public final class DysonWallEntity extends Entity {
    /**
     * Empty until bind; while empty, cell returns null and the box collapses to a point.
     */
    private static final EntityDataAccessor<CompoundTag> DATA = SynchedEntityData.defineId(DysonWallEntity.class, PortEntityData.COMPOUND.get());
    /**
     * With no physics, no gravity and permanent invulnerability, only positionTile moves the tile.
     */
    public DysonWallEntity(EntityType<? extends DysonWallEntity> type, Level level) { super(type, level); noPhysics = true; setNoGravity(true); setPermanentlyInvulnerable(true); }
    protected void defineSynchedData(SynchedEntityData.Builder b) { b.define(DATA, new CompoundTag()); }

    /**
     * Start is the tick the attack leaves windup, so age counts from the end of windup; the height
     * comes from the arena anchor rather than from the boss.
     */
    public void bind(ScorchedArchitectEntity boss, int wave, int sector) {
        var tag = new CompoundTag(); tag.store("Owner", UUIDUtil.CODEC, boss.getUUID()); tag.putInt("Wave", wave); tag.putInt("Sector", sector);
        tag.putLong("Start", boss.attackStart() + boss.windup()); tag.putLong("Seed", boss.combat().patternSeed());
        tag.putDouble("Radius", boss.arenaRadius()); tag.putDouble("Angle", boss.combat().angle());
        tag.putDouble("X", boss.getX()); tag.putDouble("Y", boss.arenaAnchor().y); tag.putDouble("Z", boss.getZ());
        tag.putBoolean("Blue", SunderingRules.blue(boss.encounter().phase()));
        entityData.set(DATA, tag); setPos(boss.getX(), boss.arenaAnchor().y, boss.getZ()); positionTile();
    }
    public boolean blue() { return entityData.get(DATA).getBooleanOr("Blue", false); }

    public boolean ownedBy(UUID id) { var tag = entityData.get(DATA); return tag.read("Owner", UUIDUtil.CODEC).isPresent() && tag.read("Owner", UUIDUtil.CODEC).orElseThrow().equals(id); }
    /**
     * Ticks since Start plus the render fraction; e.g. game time 1000 with Start 1010 gives -10 at
     * partialTick 0, so age is negative during windup.
     */
    public double age(double partialTick) { return level().getGameTime() + partialTick - entityData.get(DATA).getLongOr("Start", 0L); }
    /**
     * Returns null before bind; otherwise the cell depends only on the tag and the age.
     */
    public DysonWallMath.Cell cell(double partialTick) {
        var tag = entityData.get(DATA);
        return tag.isEmpty() ? null : DysonWallMath.cell(tag.getDoubleOr("Radius", 0), age(partialTick), tag.getIntOr("Wave", 0), tag.getIntOr("Sector", 0), tag.getDoubleOr("Angle", 0), tag.getLongOr("Seed", 0));
    }
    public Vec3 worldOrigin() { var tag = entityData.get(DATA); return new Vec3(tag.getDoubleOr("X", 0), tag.getDoubleOr("Y", 0), tag.getDoubleOr("Z", 0)); }
    /**
     * Evaluated at partialTick 0, so collision follows whole game ticks.
     */
    public boolean colliding() { var tag = entityData.get(DATA); return cell(0) != null && DysonWallMath.active(age(0), tag.getIntOr("Wave", 0), tag.getLongOr("Seed", 0)); }
    /**
     * The tile is centred on origin plus the cell offset, with its base at origin height; e.g.
     * origin x 100, cell x 5 and width 2 span x 104 to 106.
     */
    private void positionTile() { var cell = cell(0); var origin = worldOrigin(); if (cell == null) { setBoundingBox(new AABB(origin, origin)); return; } setPos(origin.x + cell.x(), origin.y, origin.z + cell.z()); setBoundingBox(new AABB(getX() - cell.w() / 2, getY(), getZ() - cell.d() / 2, getX() + cell.w() / 2, getY() + cell.height(), getZ() + cell.d() / 2)); }

    @Override public void tick() {
        // Zeroing movement after repositioning keeps the tile at its computed cell.
        super.tick(); positionTile(); setDeltaMovement(Vec3.ZERO);
        if (!(level() instanceof ServerLevel s)) return;
        var tag = entityData.get(DATA);
        // A tile is discarded after 400 ticks, or when its owner is gone, is no longer in
        // DYSON_SHELL, or is exposed. The Start comparison ties the tile to the attack instance
        // that created it, so a later shell with a different start removes the old tiles.
        if (tickCount > 400 || !tag.read("Owner", UUIDUtil.CODEC).isPresent() || !(s.getEntity(tag.read("Owner", UUIDUtil.CODEC).orElseThrow()) instanceof ScorchedArchitectEntity a) || a.attack() != Attack.DYSON_SHELL || a.attackStart() + a.windup() != tag.getLongOr("Start", 0) || a.exposed()) discard();
    }
    @Override public void onSyncedDataUpdated(EntityDataAccessor<?> key) { super.onSyncedDataUpdated(key); if (DATA.equals(key)) positionTile(); }
    /**
     * Removed tiles never collide, and live tiles collide only during their active window.
     */
    @Override public boolean canBeCollidedWith(Entity other) { return !isRemoved() && colliding(); }
    public boolean isPushable() { return false; }
    /**
     * Not pickable, so the tile cannot be targeted by crosshair picking.
     */
    @Override public boolean isPickable() { return false; }
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) { return false; }
    /**
     * Nothing extra is saved or loaded; a tile read from disk has an empty tag, finds no owner and
     * is discarded on its first server tick.
     */
    protected void readAdditionalSaveData(ValueInput input) { readAdditionalSaveData(TagSnapshot.read(input)); }
    protected void readAdditionalSaveData(CompoundTag input) {}
    protected void addAdditionalSaveData(ValueOutput output) { var tag = new CompoundTag(); addAdditionalSaveData(tag); TagSnapshot.write(output, tag); }
    protected void addAdditionalSaveData(CompoundTag output) {}
    @Override public Packet<ClientGamePacketListener> getAddEntityPacket(ServerEntity entity) { return super.getAddEntityPacket(entity); }
}
