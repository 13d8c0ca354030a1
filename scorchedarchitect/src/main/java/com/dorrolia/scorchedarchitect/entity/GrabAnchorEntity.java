/*
 * A seat entity for cinematic grabs that is never saved and never collides. bind stores, in synced
 * data, the owner boss id (only for the DUAL_SMASH and HAND_CRUSH kinds), a side, the kind and the
 * spawn game time. On clients, tick moves the anchor to the boss's grip point while that boss
 * performs one of those two attacks; otherwise it jumps to the latest position sent by the server.
 * Riders sit exactly at the anchor's position. The server discards the anchor after 900 ticks, or
 * sooner once CinematicService no longer owns its seat.
 */
package com.dorrolia.scorchedarchitect.entity;

import com.dorrolia.scorchedarchitect.combat.CinematicService;
import com.dorrolia.scorchedarchitect.core.Attack;
import com.dorrolia.scorchedarchitect.core.CinematicKind;
import com.dorrolia.scorchedarchitect.port.TagSnapshot;

import net.minecraft.core.PositionAndRotation;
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
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.InterpolationHandler;
import net.minecraft.world.entity.LinearInterpolationHandler;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

public final class GrabAnchorEntity extends Entity {
    private static final EntityDataAccessor<Integer> OWNER =
            SynchedEntityData.defineId(GrabAnchorEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> SIDE =
            SynchedEntityData.defineId(GrabAnchorEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> KIND =
            SynchedEntityData.defineId(GrabAnchorEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Long> BORN =
            SynchedEntityData.defineId(GrabAnchorEntity.class, EntityDataSerializers.LONG);
    /**
     * Last server position captured in onInterpolationStart; pendingPosition marks it as waiting
     * to be applied on the next client tick.
     */
    private double targetX;
    private double targetY;
    private double targetZ;
    private boolean pendingPosition;
    /**
     * An out-of-range ordinal falls back to HAND_CRUSH; the default KIND of 0 maps to the first
     * CinematicKind.
     */
    public CinematicKind visualKind() {
        int index = entityData.get(KIND);
        return index < 0 || index >= CinematicKind.values().length
                ? CinematicKind.HAND_CRUSH
                : CinematicKind.values()[index];
    }

    /**
     * Game time plus partial minus BORN, never negative; if born at 1000, time 1012 at partial
     * 0.25 gives 12.25.
     */
    public double visualAge(float partial) {
        return Math.max(0, (double) level().getGameTime() + partial - entityData.get(BORN));
    }

    @Override
    public boolean shouldRiderSit() {
        return false;
    }

    public GrabAnchorEntity(EntityType<? extends GrabAnchorEntity> type, Level level) {
        super(type, level);
        setNoGravity(true);
        noPhysics = true;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // An OWNER of -1 marks that there is no boss whose grip the client should follow.
        builder.define(OWNER, -1);
        builder.define(SIDE, 0);
        builder.define(KIND, 0);
        builder.define(BORN, 0L);
    }

    public void bind(ScorchedArchitectEntity boss, CinematicKind kind, int side) {
        // Only the two grab attacks get an owner id; every other kind stores -1, so clients never
        // follow a grip for them. The side is normalized, so any value except 1 becomes 0.
        entityData.set(OWNER,
                kind == CinematicKind.DUAL_SMASH || kind == CinematicKind.HAND_CRUSH ? boss.getId() : -1);
        entityData.set(SIDE, side == 1 ? 1 : 0);
        entityData.set(KIND, kind.ordinal());
        entityData.set(BORN, level().getGameTime());
    }

    @Override
    protected InterpolationHandler createInterpolationHandler() {
        // The handler is created with a single step, and onInterpolationStart cancels it anyway,
        // so the anchor never lerps between positions.
        return LinearInterpolationHandler.create(this, 1);
    }

    @Override
    public void onInterpolationStart(InterpolationHandler handler) {
        // Stores the target instead of interpolating toward it; the cancel runs even when there is
        // no target, so vanilla smoothing never moves the anchor.
        PositionAndRotation target = handler.target();
        if (target != null) {
            Vec3 at = target.position();
            targetX = at.x;
            targetY = at.y;
            targetZ = at.z;
            pendingPosition = true;
        }
        handler.cancel();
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
    public Packet<ClientGamePacketListener> getAddEntityPacket(ServerEntity serverEntity) {
        return super.getAddEntityPacket(serverEntity);
    }

    @Override
    public boolean saveAsPassenger(ValueOutput output) {
        return false;
    }

    @Override
    public boolean shouldBeSaved() {
        return false;
    }

    @Override
    public boolean isPickable() {
        return false;
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    public boolean canBeCollidedWith(Entity other) {
        return false;
    }

    @Override
    protected Vec3 getPassengerAttachmentPoint(Entity passenger,
                                               EntityDimensions dimensions,
                                               float scale) {
        return Vec3.ZERO;
    }

    @Override
    protected void positionRider(Entity passenger, MoveFunction move) {
        if (hasPassenger(passenger)) {
            move.accept(passenger, getX(), getY(), getZ());
        }
    }

    @Override
    public void tick() {
        super.tick();
        // Velocity is cleared every tick, so position changes come only from setPos.
        setDeltaMovement(Vec3.ZERO);
        if (level().isClientSide()) {
            Entity owner = level().getEntity(entityData.get(OWNER));
            if (owner instanceof ScorchedArchitectEntity boss
                    && !boss.retaliating()
                    && (boss.attack() == Attack.DUAL_SMASH
                    || boss.attack() == Attack.HAND_CRUSH)) {
                // Follows the boss's grip for this side at its current attack age, taking priority
                // over any position sent by the server.
                Vec3 at = boss.gripWorld(
                        entityData.get(SIDE), boss.attackAge(0));
                setPos(at.x, at.y, at.z);
            } else if (pendingPosition) {
                setPos(targetX, targetY, targetZ);
            }
            // Cleared in both branches, so a server position that arrives while the anchor follows
            // the boss is dropped rather than applied later.
            pendingPosition = false;
        }
        // The first two ticks are exempt from the seat-ownership check, but the 900-tick limit
        // applies regardless.
        if (!level().isClientSide() && (tickCount > 900
                || tickCount > 2 && !CinematicService.ownsSeat(getUUID())))
            discard();
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float damage) {
        return false;
    }

}
