/*
 * A hittable, physics-free entity whose bounding box follows a ground-hand shape and forwards
 * damage to the boss that owns it. bind, on the server, records the owner's UUID and the hand's
 * UUID; pose writes a synced start time, yaw and held flag. updateBox recomputes the box from
 * GroundHandShape.bounds after pose, setPos, synced updates and on every tick, so server and
 * client boxes agree. The server discards the entity once its owner is not a loaded boss.
 */
package com.dorrolia.scorchedarchitect.entity;

import com.dorrolia.scorchedarchitect.core.GroundHandShape;
import com.dorrolia.scorchedarchitect.port.TagSnapshot;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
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

public final class GroundHandTargetEntity extends Entity {
    private static final EntityDataAccessor<Long> START =
            SynchedEntityData.defineId(GroundHandTargetEntity.class, EntityDataSerializers.LONG);
    private static final EntityDataAccessor<Float> YAW =
            SynchedEntityData.defineId(GroundHandTargetEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Boolean> HELD =
            SynchedEntityData.defineId(GroundHandTargetEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * Set only by bind and neither synced nor saved, so both UUIDs stay null on clients and after
     * a reload.
     */
    private UUID owner;
    private UUID hand;

    public GroundHandTargetEntity(EntityType<?> type, Level level) {
        super(type, level);
        noPhysics = true;
        setNoGravity(true);
    }

    public void bind(ScorchedArchitectEntity boss, UUID hand) {
        owner = boss.getUUID();
        this.hand = hand;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(START, 0L);
        builder.define(YAW, 0f);
        builder.define(HELD, false);
    }

    public void pose(long start, float yaw, boolean held) {
        entityData.set(START, start);
        entityData.set(YAW, yaw);
        entityData.set(HELD, held);
        updateBox();
    }

    @Override
    public void setPos(double x, double y, double z) {
        super.setPos(x, y, z);
        // The null check covers calls that arrive before entityData is assigned.
        if (entityData != null) updateBox();
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        if (entityData != null) updateBox();
    }

    private void updateBox() {
        // A held hand uses a fixed age of 30; otherwise the age is the ticks since START. bounds
        // returns min x, y, z then max x, y, z as offsets from the position, so at (10, 64, 10)
        // the bounds [-1, 0, -2, 1, 3, 2] give a box from (9, 64, 8) to (11, 67, 12).
        double[] bounds = GroundHandShape.bounds(entityData.get(HELD)
                ? 30.0
                : level().getGameTime() - entityData.get(START), entityData.get(YAW));
        setBoundingBox(new AABB(getX() + bounds[0], getY() + bounds[1], getZ() + bounds[2],
                getX() + bounds[3], getY() + bounds[4], getZ() + bounds[5]));
    }

    @Override
    protected void readAdditionalSaveData(ValueInput value) {
        readAdditionalSaveData(TagSnapshot.read(value));
    }

    protected void readAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput value) {
        CompoundTag tag = new CompoundTag();
        addAdditionalSaveData(tag);
        TagSnapshot.write(value, tag);
    }

    protected void addAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    public boolean isPickable() {
        // Players can target the hitbox as long as it is present and visible.
        return !isRemoved() && !isInvisible();
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    public boolean hurtServer(ServerLevel damageLevel, DamageSource source, float damage) {
        // On the client the hit is reported as landing without changing anything; the server
        // decides the outcome.
        if (level().isClientSide()) return true;
        // Only positive damage against a bound target with a loaded boss owner is passed to the
        // ground-hand strike for this hand; the boss's result becomes the return value.
        if (level() instanceof ServerLevel server
                && owner != null
                && hand != null
                && !(damage <= 0.0f)
                && server.getEntity(owner) instanceof ScorchedArchitectEntity boss)
            return boss.groundHands().strikeEntity(hand, source);
        return false;
    }

    @Override
    public void tick() {
        super.tick();
        // Refreshed every tick because an unheld hand's box grows with game time.
        updateBox();
        // Without a loaded boss owner, including a null owner after a reload, the server removes
        // the hitbox.
        if (!level().isClientSide() && (!(level() instanceof ServerLevel server)
                || owner == null
                || !(server.getEntity(owner) instanceof ScorchedArchitectEntity)))
            discard();
    }

    @Override
    public Packet<ClientGamePacketListener> getAddEntityPacket(ServerEntity serverEntity) {
        return super.getAddEntityPacket(serverEntity);
    }
}
