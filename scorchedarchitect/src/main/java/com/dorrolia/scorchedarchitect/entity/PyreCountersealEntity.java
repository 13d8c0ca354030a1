/*
 * A seal that the bound player must strike while the boss's core is exposed, working in one of two
 * modes chosen by the synced BUTTONS flag. In bow mode, placeForShot picks a clear, visible spot
 * near the shooter. hurtServer then counts projectile hits from that player and moves the seal
 * after the first and second hit, and tick drifts it around its last anchor. In button mode,
 * placeButton sets it close to the player's eyes and interact counts clicks up to six, moving it
 * after each one. Both modes share the used list, the heading and HITS, and bind must run first
 * because it records the owner, player and start time.
 */
package com.dorrolia.scorchedarchitect.entity;

import com.dorrolia.scorchedarchitect.combat.FireStormTrial;
import com.dorrolia.scorchedarchitect.combat.ParallelAssault;
import com.dorrolia.scorchedarchitect.combat.SafePositions;
import com.dorrolia.scorchedarchitect.core.CinematicMath;
import com.dorrolia.scorchedarchitect.core.Phase;
import com.dorrolia.scorchedarchitect.core.PyrePattern;
import com.dorrolia.scorchedarchitect.port.PortPlayers;
import com.dorrolia.scorchedarchitect.port.TagSnapshot;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerEntity;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class PyreCountersealEntity extends Entity {
    /**
     * UUID of the boss, set in bind; tick and interact look the boss up by it, and the seal is
     * discarded once it no longer resolves.
     */
    private UUID owner;
    /**
     * Only this player's projectiles and clicks count.
     */
    private UUID player;
    /**
     * Game time at bind; every time window and the lifetime limit in tick are measured from it.
     */
    private long start;
    /**
     * Last spot chosen by placeForShot; tick drifts the seal around it, and while it is null the
     * seal stays still.
     */
    private Vec3 anchor;
    /**
     * Game time of the last bow-mode placement, so the drift pattern restarts from zero after
     * every move.
     */
    private long shifted;
    /**
     * Synced count of accepted bow hits (three end the drift) or button presses (six at most).
     */
    private static final EntityDataAccessor<Integer> HITS = SynchedEntityData.defineId(PyreCountersealEntity.class, EntityDataSerializers.INT);
    /**
     * Chooses button mode when true and bow mode when false; it also changes the hitbox size
     * through getDimensions.
     */
    private static final EntityDataAccessor<Boolean> BUTTONS = SynchedEntityData.defineId(PyreCountersealEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * Spots taken so far; placeForShot keeps a new spot at least 3 blocks from all of them, while
     * placeButton checks only the latest.
     */
    private final List<Vec3> used = new ArrayList<>();
    /**
     * NaN until the first placement fixes it as the horizontal atan2 angle of the shooter's look,
     * so every later spot spreads around that same direction.
     */
    private double heading = Double.NaN;
    /**
     * Starts at -10 so the first press clears the 4-tick cooldown at any non-negative game time.
     */
    private long lastButton = -10L;

    public PyreCountersealEntity(EntityType<?> type, Level level) { super((EntityType<?>) type, level); this.noPhysics = true; this.setNoGravity(true); }
    /**
     * Also restarts every timer, because start is the zero point for bowWindow, the duration
     * checks and the lifetime limit.
     */
    public void bind(ScorchedArchitectEntity boss, UUID player) { this.owner = boss.getUUID(); this.player = player; this.start = this.level().getGameTime(); }

    /**
     * Refreshing at once keeps the bounding box used by the placement checks in step with the
     * mode.
     */
    public void buttons(boolean enabled) { this.entityData.set(BUTTONS, enabled); this.refreshDimensions(); }
    public boolean buttons() { return this.entityData.get(BUTTONS); }
    /**
     * Button mode uses a fixed 0.85 cube to click; bow mode uses the entity type's size.
     */
    @Override public EntityDimensions getDimensions(Pose pose) {
        return this.buttons()
                ? EntityDimensions.fixed(0.85F, 0.85F)
                : super.getDimensions(pose);
    }
    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        // Clients only learn the flag through sync, so they must recompute the size here or their
        // hitbox would differ from the server's.
        if (BUTTONS.equals(key))
            this.refreshDimensions();
    }
    public boolean belongs(UUID candidate) { return candidate.equals(this.player); }
    public int hits() { return this.entityData.get(HITS); }
    @Override protected void defineSynchedData(SynchedEntityData.Builder builder) { builder.define(HITS, 0); builder.define(BUTTONS, false); }

    /**
     * Tries up to 96 random offsets and keeps the valid one farthest from every earlier spot,
     * stopping early once a spot is at least 3.5 blocks away (12.25 squared). With an empty used
     * list every valid candidate scores 100, so the first valid one wins at once.
     */
    public boolean placeForShot(ScorchedArchitectEntity boss, ServerPlayer shooter) {
        if (!(this.level() instanceof ServerLevel server)) return false;
        if (this.buttons()) return this.placeButton(boss, shooter);
        if (Double.isNaN(this.heading)) { Vec3 look = shooter.getLookAngle(); this.heading = Math.atan2(look.z, look.x); }
        // The height never drops below the arena anchor, so a shooter standing lower still gets
        // seals placed from anchor height upward.
        Vec3 origin = new Vec3(shooter.getX(), Math.max(boss.arenaAnchor().y, shooter.getY()), shooter.getZ());
        Vec3 selected = null;
        double selectedSeparation = -1.0D;
        for (int attempt = 0; attempt < 96; attempt++) {
            CinematicMath.Point offset = PyrePattern.countersealShotOffset(this.heading, boss.getRandom().nextDouble(),
                    boss.getRandom().nextDouble(), boss.getRandom().nextDouble());
            Vec3 candidate = origin.add(offset.x(), offset.y(), offset.z());
            // The SecondLayer flag in the player's ArchitectFireMaze data widens the offset by 1.2
            // and lifts it 1.4 blocks.
            if (shooter.getPersistentData().getCompoundOrEmpty("ArchitectFireMaze").getBooleanOr("SecondLayer", false))
                candidate = origin.add(offset.x() * 1.2D, offset.y() + 1.4D, offset.z() * 1.2D);
            // later attempts pull the seal closer to the shooter
            if (attempt >= 64) candidate = origin.lerp(candidate, 0.55D);
            // The seal is moved before the checks because its bounding box follows its position;
            // the setPos after the loop puts it back on the chosen spot.
            this.setPos(candidate);
            // Rejects spots within 1 block of the arena edge, in unloaded chunks, or overlapping
            // block collision.
            if (candidate.subtract(boss.arenaAnchor()).horizontalDistance() > boss.arenaRadius() - 1.0D
                    || !SafePositions.loaded(server, this.getBoundingBox())
                    || server.getBlockCollisions(this, this.getBoundingBox()).iterator().hasNext()) continue;
            Vec3 center = candidate.add(0.0D, this.getBbHeight() * 0.5D, 0.0D);
            // The shot path from the eyes to the seal's centre must be free of blocks and must not
            // pass through the boss's body.
            BlockHitResult line = server.clip(new ClipContext(shooter.getEyePosition(), center,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, shooter));
            if (line.getType() != HitResult.Type.MISS
                    || boss.getBoundingBox().clip(shooter.getEyePosition(), center).isPresent()) continue;
            Vec3 proposed = candidate;
            // Squared distance to the nearest earlier spot.
            double separation = this.used.stream().mapToDouble(point -> point.distanceToSqr(proposed)).min()
                    .orElse(100.0D);
            if (separation > selectedSeparation) { selected = candidate; selectedSeparation = separation; }
            if (separation >= 12.25D) break;
        }
        // For example, a best spot 2.9 blocks from an earlier one scores 8.41, which is below 9,
        // so the seal is removed rather than placed too close.
        if (selected == null || selectedSeparation < 9.0D) { this.discard(); return false; }
        // Setting anchor and shifted restarts the drift from the new spot, and needsSync sends the
        // jump to clients.
        this.setPos(selected); this.anchor = selected; this.shifted = this.level().getGameTime(); this.used.add(selected); this.needsSync = true;
        CompoundTag tag = shooter.getPersistentData().getCompoundOrEmpty("ArchitectFireMaze");
        // Writes the seal's centre into the player's ArchitectFireMaze data as TargetAt; tick
        // refreshes the same key every tick.
        ParallelAssault.vector(tag, "TargetAt", this.position().add(0.0D, this.getBbHeight() * 0.5D, 0.0D));
        server.sendParticles(ParticleTypes.END_ROD, this.getX(), this.getY() + this.getBbHeight() * 0.5D, this.getZ(), 16, 0.6D, 0.6D, 0.6D, 0.025D);
        return true;
    }

    /**
     * Nothing is saved, because both CompoundTag overloads are empty; after a reload owner is
     * null, so the first server tick discards the seal.
     */
    @Override
    protected void readAdditionalSaveData(ValueInput input) {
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

    @Override
    public boolean isPickable() {
        // Pickable until removed, so the player's crosshair can target it for clicks and shots.
        return !this.isRemoved();
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    /**
     * Takes hits only in bow mode, from a projectile whose owner is the bound player, inside
     * bowWindow; every other hit returns false. The third hit (previous is 2) is counted but not
     * followed by a move, and tick then stops the drift.
     */
    @Override public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        if (this.buttons()) return false;
        if (this.level().isClientSide()) return true;
        Entity attacker = source.getEntity();
        if (attacker == null || !attacker.getUUID().equals(this.player) || !(source.getDirectEntity() instanceof Projectile)) return false;
        int previous = this.hits(); long elapsed = this.level().getGameTime() - this.start;
        // bowWindow decides from the time since bind and the earlier hit count whether this hit is
        // accepted.
        if (!PyrePattern.bowWindow(elapsed, previous)) return false;
        this.entityData.set(HITS, previous + 1);
        // The pitch rises 0.15 per earlier hit: 1.0, then 1.15, then 1.3.
        this.level().playSound(null, this.blockPosition(), SoundEvents.AMETHYST_BLOCK_BREAK, SoundSource.HOSTILE, 1.0F, 1.0F + previous * 0.15F);
        if (previous < 2 && attacker instanceof ServerPlayer shooter && this.level() instanceof ServerLevel server
                && server.getEntity(this.owner) instanceof ScorchedArchitectEntity boss) {
            // If the seal was never placed through placeForShot, its current spot is recorded so
            // the next spot keeps 3 blocks away from it.
            if (this.used.isEmpty()) this.used.add(this.position());
            if (this.placeForShot(boss, shooter))
                shooter.sendOverlayMessage(Component.literal("SEAL SHIFTED \u2014 draw again. " + (previous + 2) + " / 3"));
        }
        return true;
    }

    /**
     * Makes up to 64 tries at a spot 1.8 to 2.4 blocks out horizontally from the eyes, within
     * 0.625 radians of the heading and from 1.0 below to 0.2 above eye height. The first valid
     * spot wins; if none is found the seal is discarded. Anchor is not set here, so button seals
     * never drift.
     */
    private boolean placeButton(ScorchedArchitectEntity boss, ServerPlayer shooter) {
        ServerLevel server = (ServerLevel) this.level();
        if (Double.isNaN(this.heading))
            this.heading = Math.atan2(shooter.getLookAngle().z, shooter.getLookAngle().x);
        Vec3 eye = shooter.getEyePosition();
        for (int attempt = 0; attempt < 64; attempt++) {
            double theta = this.heading + (this.random.nextDouble() - 0.5D) * 1.25D;
            double radius = 1.8D + this.random.nextDouble() * 0.6D;
            Vec3 candidate = eye.add(Math.cos(theta) * radius,
                    (this.random.nextDouble() - 0.5D) * 1.2D - 0.4D,
                    Math.sin(theta) * radius);
            // Skips spots within about 0.92 blocks (0.85 squared) of the previous button.
            if (!this.used.isEmpty() && candidate.distanceToSqr(this.used.get(this.used.size() - 1)) < 0.85D) continue;
            this.setPos(candidate);
            Vec3 center = this.position().add(0.0D, this.getBbHeight() / 2.0F, 0.0D);
            // These are the same placement checks as placeForShot, run from the shooter's eyes to
            // the button's centre.
            if (candidate.subtract(boss.arenaAnchor()).horizontalDistance() > boss.arenaRadius() - 1.0D
                    || !SafePositions.loaded(server, this.getBoundingBox())
                    || server.getBlockCollisions(this, this.getBoundingBox()).iterator().hasNext()
                    || server.clip(new ClipContext(eye, center, ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE, shooter)).getType() != HitResult.Type.MISS
                    || boss.getBoundingBox().clip(eye, center).isPresent()) continue;
            this.used.add(candidate);
            this.needsSync = true;
            return true;
        }
        this.discard();
        return false;
    }

    /**
     * Other seals and other players get PASS, so the click falls through; the client answers
     * SUCCESS without checking, and the server decides.
     */
    public InteractionResult interact(Player player, InteractionHand hand, Vec3 location) {
        if (!this.buttons() || !this.belongs(player.getUUID())) return InteractionResult.PASS;
        if (this.level().isClientSide()) return InteractionResult.SUCCESS;
        long now = this.level().getGameTime();
        // Presses are refused after six have been counted, once duration(7) has passed since bind,
        // or within 4 ticks of the last accepted press.
        if (!(player instanceof ServerPlayer shooter) || !player.isAlive()
                || player.isSpectator() || this.hits() >= 6
                || now - this.start >= PyrePattern.duration(7) || now - this.lastButton < 4L)
            return InteractionResult.FAIL;
        // Reach is capped at 6 blocks, and the look ray must hit the box grown 0.12 on each side
        // with clear line of sight, so a click off-aim or through a wall fails.
        double range = Math.min(6.0D, player.getAttributeValue(Attributes.ENTITY_INTERACTION_RANGE));
        Vec3 eye = player.getEyePosition();
        Vec3 end = eye.add(player.getLookAngle().scale(range));
        if (this.getBoundingBox().inflate(0.12D).clip(eye, end).isEmpty()
                || !player.hasLineOfSight(this))
            return InteractionResult.FAIL;
        if (!(this.level() instanceof ServerLevel server)
                || !(server.getEntity(this.owner) instanceof ScorchedArchitectEntity boss)
                || !FireStormTrial.protectedCheck(boss, shooter)) return InteractionResult.FAIL;
        this.lastButton = now;
        this.entityData.set(HITS, this.hits() + 1);
        // The pitch uses the new count, so the first press plays at 1.12.
        PortPlayers.sound(shooter, SoundEvents.NOTE_BLOCK_CHIME.value(), SoundSource.PLAYERS, 0.85F, 1.0F + this.hits() * 0.12F);
        // After the sixth press the seal stays in place until tick removes it.
        if (this.hits() < 6) this.placeButton(boss, shooter);
        return InteractionResult.CONSUME;
    }

    @Override public void tick() {
        super.tick(); if (this.level().isClientSide()) return;
        // Discarded once the boss is gone or has left CORE_EXPOSED, or 20 ticks after duration(7)
        // in button mode or duration(4) in bow mode.
        if (!(this.level() instanceof ServerLevel server) || this.owner == null
                || !(server.getEntity(this.owner) instanceof ScorchedArchitectEntity boss)
                || boss.encounter().phase() != Phase.CORE_EXPOSED
                || this.level().getGameTime() - this.start > PyrePattern.duration(this.buttons() ? 7 : 4) + 20) { this.discard(); return; }
        ServerPlayer shooter = server.getServer().getPlayerList().getPlayer(this.player);
        // The seal also goes when its player is offline, dead, or in another level.
        if (shooter == null || !shooter.isAlive() || shooter.level() != this.level()) { this.discard(); return; }
        // Only a placed bow seal with fewer than three hits moves.
        if (this.buttons() || this.anchor == null || this.hits() >= 3) return;
        // The drift offset from the anchor depends on the ticks since the last move and on the
        // fixed heading.
        CinematicMath.Point drift = PyrePattern.drift(this.level().getGameTime() - this.shifted, this.heading);
        Vec3 target = this.anchor.add(drift.x(), drift.y(), drift.z());
        // Keeps the target at least 0.35 blocks above the arena anchor height.
        target = new Vec3(target.x, Math.max(boss.arenaAnchor().y + 0.35D, target.y), target.z);
        // move at most 0.32 blocks per tick toward the drifting target
        Vec3 current = this.position(); Vec3 delta = target.subtract(current);
        // 0.1024 is 0.32 squared: a target 1 block away is reached in steps of 0.32, while one 0.2
        // away is reached directly.
        if (delta.lengthSqr() > 0.1024D) target = current.add(delta.normalize().scale(0.32D));
        this.setPos(target); Vec3 eye = shooter.getEyePosition(); Vec3 center = this.position().add(0.0D, this.getBbHeight() / 2.0F, 0.0D);
        // Any illegal step reverts to the old position, so the seal waits instead of entering
        // blocks, leaving the arena or dropping out of view.
        if (target.subtract(boss.arenaAnchor()).horizontalDistance() > boss.arenaRadius() - 1.0D
                || !SafePositions.loaded(server, this.getBoundingBox())
                || server.getBlockCollisions(this, this.getBoundingBox()).iterator().hasNext()
                || boss.getBoundingBox().clip(eye, center).isPresent()
                || server.clip(new ClipContext(eye, center, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, shooter)).getType() != HitResult.Type.MISS)
            this.setPos(current);
        CompoundTag tag = shooter.getPersistentData().getCompoundOrEmpty("ArchitectFireMaze");
        ParallelAssault.vector(tag, "TargetAt", this.position().add(0.0D, this.getBbHeight() / 2.0F, 0.0D));
    }
}
