/*
 * Keeps a fixed, undamageable entity alive only while its bound host exists and is still active.
 * On the server, every 20 ticks it looks up the owner by UUID. A missing owner raises a counter,
 * and the entity is discarded after 30 misses in a row. A found owner resets the counter, and the
 * entity is discarded if the fight is in its finale or the owner is dormant. Only the owner UUID
 * is saved, moved through a CompoundTag that is bridged to the value views.
 */
package com.dorrolia.scorchedarchitect.entity;

import com.geckolib.animatable.GeoEntity;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.util.GeckoLibUtil;
import com.dorrolia.scorchedarchitect.port.TagSnapshot;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerEntity;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

/**
 * A blade planted by the Scorched Architect. It remembers its owner and dissolves when the
 * owner's fight reaches the finale, the owner goes dormant, or the owner has been missing
 * for 30 consecutive checks.
 */
public final class PlantedBladeEntity extends Entity implements GeoEntity {
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    private UUID ownerId;
    /**
     * Count of consecutive failed owner lookups; it is not saved, so it restarts at zero after
     * loading.
     */
    private int missing;

    public PlantedBladeEntity(EntityType<? extends PlantedBladeEntity> type, Level world) {
        super(type, world);
        setNoGravity(true);
        setPermanentlyInvulnerable(true);
    }

    public void bind(ScorchedArchitectEntity host) {
        this.ownerId = host.getUUID();
    }

    /**
     * Gives false for an unbound blade, because equals against a null ownerId is false; host
     * itself must not be null.
     */
    public boolean ownedBy(UUID host) {
        return host.equals(ownerId);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    @Override
    public void tick() {
        super.tick();
        // Zeroing the velocity every tick keeps the blade where it was placed, even if something
        // else gave it motion.
        setDeltaMovement(Vec3.ZERO);
        // Check the owner once per second on the server.
        if (!(level() instanceof ServerLevel server) || tickCount % 20 != 0) {
            return;
        }
        // A blade that was never bound has a null ownerId and counts as missing, so it expires
        // after 30 checks.
        Entity host = ownerId == null ? null : server.getEntity(ownerId);
        if (!(host instanceof ScorchedArchitectEntity boss)) {
            if (++missing >= 30) {
                // The owner has not been found for too long.
                discard();
            }
            return;
        }
        missing = 0;
        if (boss.encounter().phase().finale() || boss.dormant()) {
            discard();
        }
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        return false;
    }

    @Override
    public boolean isPickable() {
        return true;
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    public boolean canBeCollidedWith(Entity entity) {
        return !isRemoved();
    }

    @Override
    protected void readAdditionalSaveData(ValueInput view) {
        readAdditionalSaveData(TagSnapshot.read(view));
    }

    protected void readAdditionalSaveData(CompoundTag view) {
        // If there is no Owner key, ownerId keeps its current value.
        if (view.read("Owner", UUIDUtil.CODEC).isPresent()) {
            ownerId = view.read("Owner", UUIDUtil.CODEC).orElseThrow();
        }
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput view) {
        CompoundTag tag = new CompoundTag();
        addAdditionalSaveData(tag);
        TagSnapshot.write(view, tag);
    }

    protected void addAdditionalSaveData(CompoundTag view) {
        // An unbound blade writes no Owner key, so after reloading it again expires through the
        // missing counter.
        if (ownerId != null) {
            view.store("Owner", UUIDUtil.CODEC, ownerId);
        }
    }

    @Override
    public Packet<ClientGamePacketListener> getAddEntityPacket(
            ServerEntity serverEntity) {
        return super.getAddEntityPacket(serverEntity);
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar registrar) {
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }
}
