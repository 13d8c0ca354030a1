/*
 * A doorway that players walk through, acting as a return rift or, after makeDeparture, as a
 * departure rift. Each server tick it finds the living, non-spectator server players whose boxes
 * cross the doorway. Each newcomer is handed once to ReturnJourney.fromRift or
 * DepartureRifts.enter, while occupants remembers who is already inside. Return rifts remove
 * themselves unless ReturnJourney reports the journey available and they sit at
 * ReturnJourney.RIFT. Only the departure flag is saved.
 */
package com.dorrolia.scorchedarchitect.entity;

import com.dorrolia.scorchedarchitect.port.TagSnapshot;
import com.dorrolia.scorchedarchitect.world.DepartureRifts;
import com.dorrolia.scorchedarchitect.world.ReturnJourney;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerEntity;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;

public final class ReturnRiftEntity extends Entity {
    /**
     * Players who were inside the doorway last tick; a player triggers again only after leaving
     * and re-entering.
     */
    private final Set<UUID> occupants = new HashSet<>();
    private boolean departure;

    public ReturnRiftEntity(EntityType<? extends ReturnRiftEntity> type, Level level) {
        super((EntityType<?>) type, level);
        this.setNoGravity(true);
        this.noPhysics = true;
        // The translated name applies to return rifts; makeDeparture replaces it with literal
        // text.
        this.setCustomName(Component.translatable("entity.scorchedarchitect.return_rift"));
        this.setCustomNameVisible(false);
    }

    @Override protected void defineSynchedData(SynchedEntityData.Builder builder) {}
    @Override protected void readAdditionalSaveData(ValueInput input) {
        readAdditionalSaveData(TagSnapshot.read(input));
    }

    protected void readAdditionalSaveData(CompoundTag input) {
        // A missing key reads as a return rift.
        this.departure = input.getBooleanOr("Departure", false);
    }

    @Override protected void addAdditionalSaveData(ValueOutput output) {
        CompoundTag target = new CompoundTag();
        addAdditionalSaveData(target);
        TagSnapshot.write(output, target);
    }

    protected void addAdditionalSaveData(CompoundTag output) {
        output.putBoolean("Departure", this.departure);
    }

    @Override
    public Packet<ClientGamePacketListener> getAddEntityPacket(ServerEntity serverEntity) {
        return super.getAddEntityPacket(serverEntity);
    }

    @Override public boolean isPickable() { return true; }
    @Override public boolean isPushable() { return false; }

    public boolean departure() { return this.departure; }
    public void makeDeparture() {
        this.departure = true;
        this.setCustomName(Component.literal("Return to the Architect - walk through; hit to remove"));
    }

    /**
     * Only departure rifts can be removed, by a direct hit with positive damage whose direct
     * entity is a non-spectator player, so a player's projectiles do not count.
     */
    @Override public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        if (!this.departure || !(amount > 0.0F)
                || !(source.getDirectEntity() instanceof ServerPlayer player)
                || player.isSpectator()) return false;
        this.discard();
        return true;
    }

    // thin slab along Z with an elliptical opening centred 2.1 blocks above the rift
    public boolean touchesDoorway(Entity entity) {
        // First the box must reach within 0.08 of the rift's Z. Then the box point closest to the
        // opening centre must lie inside an ellipse 1.4 wide (1.96 is 1.4 squared) and 2 high. For
        // example, a box edge 1.0 to the side at centre height gives 1.0 / 1.96 ≈ 0.51, which is
        // inside, while 1.5 gives about 1.15, which is outside.
        AABB box = entity.getBoundingBox();
        if (entity.level() != this.level() || box.maxZ < this.getZ() - 0.08D
                || box.minZ > this.getZ() + 0.08D) return false;
        double centerX = this.getX(), centerY = this.getY() + 2.1D;
        double dx = Mth.clamp(centerX, box.minX, box.maxX) - centerX;
        double dy = Mth.clamp(centerY, box.minY, box.maxY) - centerY;
        return dx * dx / 1.9599999999999997D + dy * dy / 4.0D < 1.0D;
    }

    @Override public void tick() {
        super.tick();
        if (this.level().isClientSide()) return;
        // Checked every 20 ticks; any squared offset above 0.001 (about 0.03 blocks) from RIFT
        // counts as misplaced.
        if (!this.departure && this.tickCount % 20 == 0
                && (!ReturnJourney.available((ServerLevel) this.level())
                || this.position().distanceToSqr(ReturnJourney.RIFT) > 1.0E-3D)) {
            this.discard(); return;
        }
        Set<UUID> current = new HashSet<>();
        // The loop runs over a copy of the player list; departure rifts update the return guard
        // for every server player in the level, whether or not they are in the doorway.
        for (Player player : List.copyOf(this.level().players())) {
            if (this.departure && player instanceof ServerPlayer rifted)
                DepartureRifts.updateReturnGuard(rifted);
            if (!(player instanceof ServerPlayer passenger) || !player.isAlive()
                    || player.isSpectator() || !this.touchesDoorway(player)) continue;
            current.add(player.getUUID());
            if (this.occupants.add(player.getUUID())) {
                if (this.departure) DepartureRifts.enter(passenger, this);
                else ReturnJourney.fromRift(passenger, this);
            }
        }
        // Forgets players no longer in the doorway so their next entry triggers again.
        this.occupants.retainAll(current);
    }
}
