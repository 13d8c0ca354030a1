/*
 * A client-side marker that holds a RecallPacket and sits at the packet's origin while the recall
 * plays. update stores the packet and moves the entity there. tick removes it at once on the
 * server, and on the client when no packet is set or 124 ticks after the packet's start time. It
 * can't be picked or damaged, and it saves no data.
 */
package com.dorrolia.scorchedarchitect.entity;

import com.dorrolia.scorchedarchitect.network.RecallPacket;
import com.dorrolia.scorchedarchitect.port.TagSnapshot;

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

public final class RecallDisplayEntity extends Entity {
    private RecallPacket packet;

    public RecallDisplayEntity(EntityType<? extends RecallDisplayEntity> type, Level level) { super((EntityType<?>) type, level); this.noPhysics = true; this.setNoGravity(true); }
    @Override protected void defineSynchedData(SynchedEntityData.Builder builder) {}
    /**
     * The previous-position fields are copied from the new spot so rendering does not slide in
     * from wherever the entity was before.
     */
    public void update(RecallPacket packet) { this.packet = packet; this.setPos(packet.origin()); this.xo = this.getX(); this.yo = this.getY(); this.zo = this.getZ(); this.xOld = this.getX(); this.yOld = this.getY(); this.zOld = this.getZ(); }
    public RecallPacket packet() { return this.packet; }
    // client-only display; removed once the recall has played out
    @Override public void tick() { super.tick(); this.setDeltaMovement(Vec3.ZERO); if (!this.level().isClientSide() || this.packet == null || this.level().getGameTime() - this.packet.start() > 124L) this.discard(); }
    /**
     * Both CompoundTag overloads are empty, so no recall state survives saving.
     */
    @Override protected void readAdditionalSaveData(ValueInput input) {
        readAdditionalSaveData(TagSnapshot.read(input));
    }

    protected void readAdditionalSaveData(CompoundTag input) {
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        CompoundTag target = new CompoundTag();
        addAdditionalSaveData(target);
        TagSnapshot.write(output, target);
    }

    protected void addAdditionalSaveData(CompoundTag output) {
    }

    @Override
    public Packet<ClientGamePacketListener> getAddEntityPacket(ServerEntity serverEntity) {
        return super.getAddEntityPacket(serverEntity);
    }

    @Override public boolean isPickable() { return false; }
    @Override public boolean hurtServer(ServerLevel level, DamageSource source, float amount) { return false; }
}
