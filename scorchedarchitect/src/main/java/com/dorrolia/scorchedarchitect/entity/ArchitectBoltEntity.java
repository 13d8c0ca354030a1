/*
 * Runs the boss fight's bolt projectile on the server and draws it on clients. Static launchers
 * check for a server level and a non-zero direction, and most of them also cap how many live bolts
 * one owner may have. They then spawn a bolt with an owner UUID, a velocity and synced flags. Each
 * server tick the bolt clips its one-tick path against blocks and picks the nearest target:
 * encounter actors for boss-owned bolts, or architect parts (plus monsters for player gear bolts)
 * otherwise. It then damages that target and is discarded. Clients only move the bolt and spawn
 * particles from the synced flags, and the save methods round-trip all flags and the owner.
 */
package com.dorrolia.scorchedarchitect.entity;

import com.dorrolia.scorchedarchitect.combat.CinematicService;
import com.dorrolia.scorchedarchitect.combat.EncounterDamage;
import com.dorrolia.scorchedarchitect.combat.EncounterShield;
import com.dorrolia.scorchedarchitect.combat.FireStormTrial;
import com.dorrolia.scorchedarchitect.combat.SafePositions;
import com.dorrolia.scorchedarchitect.config.ArchitectConfig;
import com.dorrolia.scorchedarchitect.core.Part;
import com.dorrolia.scorchedarchitect.core.Phase;
import com.dorrolia.scorchedarchitect.core.ShieldRules;
import com.dorrolia.scorchedarchitect.core.SunderingRules;
import com.dorrolia.scorchedarchitect.init.EntityRegistry;
import com.dorrolia.scorchedarchitect.port.TagSnapshot;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerEntity;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class ArchitectBoltEntity extends Entity {
    /**
     * Synced so clients pick flame particles for hostile bolts and end rods for the rest;
     * launchers set it true only for boss owners.
     */
    private static final EntityDataAccessor<Boolean> HOSTILE = SynchedEntityData.defineId(ArchitectBoltEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * Resolved to an entity every server tick; the launchers also match it to count an owner's
     * live bolts, and a null value makes the next tick discard the bolt.
     */
    private UUID ownerId;
    /**
     * Server-side only: passed to EncounterDamage.strike and recomputed into GUARDABLE every tick;
     * only the five-argument launch sets anything other than DODGE.
     */
    private ShieldRules.Hit shieldRule = ShieldRules.Hit.DODGE;
    /**
     * Synced so clients can tint the first trail particle of a hostile bolt as a shield cue.
     */
    private static final EntityDataAccessor<Boolean> GUARDABLE = SynchedEntityData.defineId(ArchitectBoltEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * Damage dealt by player gear bolts; the launchers clamp it to 1..100000, e.g. 0.5 becomes 1.
     */
    private float gearDamage;
    public boolean guardable() { return entityData.get(GUARDABLE); }
    private static final EntityDataAccessor<Boolean> GEAR = SynchedEntityData.defineId(ArchitectBoltEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * Wave bolts live 30 ticks instead of 100 and use a wider hit margin.
     */
    private static final EntityDataAccessor<Boolean> WAVE = SynchedEntityData.defineId(ArchitectBoltEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * Resonant waves widen the margin further and add a core hit when they strike an architect
     * part.
     */
    private static final EntityDataAccessor<Boolean> RESONANT = SynchedEntityData.defineId(ArchitectBoltEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * Set from the boss phase at launch; it switches hostile particles to soul fire.
     */
    private static final EntityDataAccessor<Boolean> BLUE = SynchedEntityData.defineId(ArchitectBoltEntity.class, EntityDataSerializers.BOOLEAN);
    public boolean blue() { return entityData.get(BLUE); }
    public boolean gear() { return entityData.get(GEAR); }
    public boolean wave() { return entityData.get(WAVE); }
    public boolean resonant() { return entityData.get(RESONANT); }

    /**
     * Player wave launcher moving 1.7 blocks per tick; e.g. damage 250000 is stored as 100000.
     */
    public static boolean launchWave(Player owner, Vec3 start, Vec3 direction, float damage, boolean charged) {
        if (!(owner.level() instanceof ServerLevel level) || direction.lengthSqr() < 1.0E-8) return false;
        // Nine-bolt cap counted within 180 blocks of the owner, so gear and wave bolts from one
        // player share the same nine slots.
        if (level.getEntitiesOfClass(ArchitectBoltEntity.class, owner.getBoundingBox().inflate(180), e -> owner.getUUID().equals(e.ownerId)).size() >= 9) return false;
        ArchitectBoltEntity bolt = EntityRegistry.ASHEN_BOLT.get().create(level, EntitySpawnReason.TRIGGERED);
        if (bolt == null) return false;
        bolt.ownerId = owner.getUUID();
        bolt.gearDamage = Math.max(1, Math.min(100000.0F, damage));
        bolt.entityData.set(GEAR, true); bolt.entityData.set(HOSTILE, false); bolt.entityData.set(WAVE, true); bolt.entityData.set(RESONANT, charged);
        bolt.setPos(start); bolt.setDeltaMovement(direction.normalize().scale(1.7)); return level.addFreshEntity(bolt);
    }

    /**
     * Discards only bolts within 180 blocks of the owner; farther bolts keep flying until their
     * lifetime or owner check ends them.
     */
    public static void clearOwner(LivingEntity owner) {
        if (owner.level() instanceof ServerLevel level) for (ArchitectBoltEntity bolt : level.getEntitiesOfClass(ArchitectBoltEntity.class, owner.getBoundingBox().inflate(180), e -> owner.getUUID().equals(e.ownerId))) bolt.discard();
    }

    /**
     * Plain gear bolt at 1.65 blocks per tick; without WAVE it lives 100 ticks with the 0.32
     * margin.
     */
    public static boolean launchGear(Player owner, Vec3 start, Vec3 direction, float damage) {
        if (!(owner.level() instanceof ServerLevel level) || direction.lengthSqr() < 1.0E-8) return false;
        if (level.getEntitiesOfClass(ArchitectBoltEntity.class, owner.getBoundingBox().inflate(180), e -> owner.getUUID().equals(e.ownerId)).size() >= 9) return false;
        ArchitectBoltEntity bolt = EntityRegistry.ASHEN_BOLT.get().create(level, EntitySpawnReason.TRIGGERED);
        if (bolt == null) return false;
        bolt.ownerId = owner.getUUID(); bolt.gearDamage = Math.max(1, Math.min(100000.0F, damage));
        bolt.entityData.set(GEAR, true); bolt.entityData.set(HOSTILE, false);
        bolt.setPos(start); bolt.setDeltaMovement(direction.normalize().scale(1.65)); return level.addFreshEntity(bolt);
    }

    public ArchitectBoltEntity(EntityType<? extends ArchitectBoltEntity> type, Level level) {
        // Gravity and collision physics are off because tick moves the bolt itself with setPos
        // after its own clip test.
        super(type, level); setNoGravity(true); noPhysics = true;
    }

    @Override protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // Default flags; every launcher sets HOSTILE explicitly, and loading also overwrites it
        // from the tag.
        builder.define(GUARDABLE, false); builder.define(HOSTILE, true); builder.define(BLUE, false);
        builder.define(GEAR, false); builder.define(WAVE, false); builder.define(RESONANT, false);
    }
    public boolean hostile() { return entityData.get(HOSTILE); }

    /**
     * Free slots are the cap minus the owner's live bolts within 192 blocks, floored at zero, e.g.
     * cap 40 with 43 live gives 0; the count ignores each bolt's flags.
     */
    public static int hostileBudget(ScorchedArchitectEntity owner, int cap) {
        if (!(owner.level() instanceof ServerLevel level)) return 0;
        int count = level.getEntitiesOfClass(ArchitectBoltEntity.class, owner.getBoundingBox().inflate(192), e -> owner.getUUID().equals(e.ownerId)).size();
        return Math.max(0, cap - count);
    }

    /**
     * Boss artillery skips the live-bolt cap, but it refuses to spawn unless the area around start
     * is loaded; speed is clamped to 0.2..3.2, e.g. 5.0 becomes 3.2.
     */
    public static boolean launchArtillery(ScorchedArchitectEntity owner, Vec3 start, Vec3 direction, double speed) {
        if (!(owner.level() instanceof ServerLevel level) || direction.lengthSqr() < 1.0E-8 || !SafePositions.loaded(level, new AABB(start, start).inflate(0.5))) return false;
        ArchitectBoltEntity bolt = EntityRegistry.ASHEN_BOLT.get().create(level, EntitySpawnReason.TRIGGERED);
        if (bolt == null) return false;
        bolt.ownerId = owner.getUUID(); bolt.entityData.set(HOSTILE, true); bolt.entityData.set(BLUE, SunderingRules.blue(owner.encounter().phase()));
        bolt.setPos(start); bolt.setDeltaMovement(direction.normalize().scale(Math.max(0.2, Math.min(3.2, speed)))); return level.addFreshEntity(bolt);
    }

    /**
     * Convenience overload that uses the DODGE shield rule.
     */
    public static boolean launch(LivingEntity owner, Vec3 start, Vec3 direction, double speed) { return launch(owner, start, direction, speed, ShieldRules.Hit.DODGE); }

    public static boolean launch(LivingEntity owner, Vec3 start, Vec3 direction, double speed, ShieldRules.Hit rule) {
        if (!(owner.level() instanceof ServerLevel level) || direction.lengthSqr() < 1.0E-8) return false;
        // Live bolt cap per owner: tighter in stage 4, and small for non-boss shooters
        int cap = owner instanceof ScorchedArchitectEntity boss && boss.encounter().phase().stage() == 4 ? 40 : owner instanceof ScorchedArchitectEntity ? 48 : 4;
        // Bolts are counted within 192 blocks of the owner; e.g. a stage 4 boss with 40 live bolts
        // gets false.
        if (level.getEntitiesOfClass(ArchitectBoltEntity.class, owner.getBoundingBox().inflate(192), e -> owner.getUUID().equals(e.ownerId)).size() >= cap) return false;
        ArchitectBoltEntity bolt = EntityRegistry.ASHEN_BOLT.get().create(level, EntitySpawnReason.TRIGGERED);
        if (bolt == null) return false;
        bolt.ownerId = owner.getUUID();
        bolt.shieldRule = rule;
        bolt.entityData.set(GUARDABLE, EncounterShield.blockable(rule));
        // Non-boss owners make non-hostile bolts, which tick later aims at architect parts instead
        // of encounter actors.
        bolt.entityData.set(HOSTILE, owner instanceof ScorchedArchitectEntity);
        bolt.entityData.set(BLUE, owner instanceof ScorchedArchitectEntity boss && SunderingRules.blue(boss.encounter().phase()));
        // Speed is clamped to at least 0.2 and at most 1.35 for the boss or 4.2 for others, e.g. a
        // boss asking for 2.0 gets 1.35.
        bolt.setPos(start); bolt.setDeltaMovement(direction.normalize().scale(Math.max(0.2, Math.min(owner instanceof ScorchedArchitectEntity ? 1.35 : 4.2, speed)))); return level.addFreshEntity(bolt);
    }

    @Override public void tick() {
        super.tick();
        Vec3 start = position(), end = start.add(getDeltaMovement());
        if (level().isClientSide()) {
            // Clients advance the bolt themselves so it moves smoothly between server updates.
            setPos(end);
            // Two particles per tick, at start and at the midpoint; the first becomes an end rod
            // cue only when the bolt is hostile, guardable and SHIELD_CUES is on.
            for (int i = 0; i < 2; i++) { Vec3 p = start.lerp(end, i * 0.5); level().addParticle(hostile() && guardable() && i == 0 && ArchitectConfig.SHIELD_CUES.get() ? ParticleTypes.END_ROD : hostile() ? blue() ? ParticleTypes.SOUL_FIRE_FLAME : ParticleTypes.SMALL_FLAME : ParticleTypes.END_ROD, p.x, p.y, p.z, 0, 0, 0); }
            return;
        }
        // Lifetime ends at 30 ticks for waves and 100 otherwise; an ownerless bolt, e.g. one
        // loaded without an Owner tag, is removed at once.
        if (tickCount > (wave() ? 30 : 100) || ownerId == null) { discard(); return; }
        ServerLevel level = (ServerLevel) level();
        Entity owner = level.getEntity(ownerId);
        // Refreshed every tick so clients see the current result of EncounterShield.blockable for
        // this rule.
        entityData.set(GUARDABLE, EncounterShield.blockable(shieldRule));
        // An owner that is unloaded, dead or removed ends the bolt.
        if (!(owner instanceof LivingEntity living) || !living.isAlive() || owner.isRemoved()) { discard(); return; }
        // Leaves when its path touches unloaded chunks rather than querying them.
        if (!SafePositions.loaded(level, new AABB(start, end).inflate(0.5))) { discard(); return; }
        BlockHitResult hit = level.clip(new ClipContext(start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        Vec3 stop = hit.getType() == HitResult.Type.MISS ? end : hit.getLocation();
        Entity target = null; Vec3 contact = null;
        // The best distance starts at the block stop point, so an entity wins only if it is hit no
        // farther than the wall; with the <= test, a tie goes to the later candidate.
        double best = start.distanceToSqr(stop);
        // Hit margin: resonant wave 1.10, wave 0.72, otherwise 0.32; the sweep adds 0.16 more for
        // the broad-phase test.
        double margin = wave() ? resonant() ? 1.10 : 0.72 : 0.32;
        AABB sweep = new AABB(start, stop).inflate(margin + 0.16);
        if (owner instanceof ScorchedArchitectEntity boss) {
            // Boss bolts vanish outside combat phases, except CORE_EXPOSED, and while the boss is
            // retaliating.
            if (!(boss.encounter().phase().combat() || boss.encounter().phase() == Phase.CORE_EXPOSED) || boss.retaliating()) { discard(); return; }
            for (LivingEntity actor : boss.combat().actors()) {
                // Because && binds tighter than ||, a player is skipped only when protected by the
                // trial and not passing its combat check.
                if (!EncounterDamage.valid(actor) || CinematicService.isHeld(actor) || actor instanceof ServerPlayer p && FireStormTrial.protectedCheck(boss, p) && !FireStormTrial.combatCheck(boss, p) || !actor.getBoundingBox().intersects(sweep)) continue;
                // Actor boxes always grow by 0.32 here, whatever the wave margin.
                AABB box = actor.getBoundingBox().inflate(0.32);
                // A start point already inside the box counts as contact at distance zero;
                // otherwise clip gives the first entry point on the segment.
                Optional<Vec3> at = box.contains(start) ? Optional.of(start) : box.clip(start, stop);
                if (at.isPresent() && start.distanceToSqr(at.get()) <= best) { best = start.distanceToSqr(at.get()); target = actor; contact = at.get(); }
            }
            if (target instanceof LivingEntity actor) EncounterDamage.strike(boss, actor, 0.12, 3, false, shieldRule, this, start);
        } else {
            // Architects are searched in a box widened by 48 because their parts are tested
            // separately; here only combat phases count, not CORE_EXPOSED.
            for (ScorchedArchitectEntity architect : level.getEntitiesOfClass(ScorchedArchitectEntity.class, sweep.inflate(48), architect -> architect.encounter().phase().combat() && !architect.isRemoved()))
                for (ScorchedArchitectPart part : architect.getParts()) {
                    if (!part.isPickable() || !part.getBoundingBox().intersects(sweep)) continue;
                    AABB box = part.getBoundingBox().inflate(margin);
                    Optional<Vec3> at = box.contains(start) ? Optional.of(start) : box.clip(start, stop);
                    if (at.isPresent() && start.distanceToSqr(at.get()) <= best) { best = start.distanceToSqr(at.get()); target = part; contact = at.get(); }
                }
            // Only gear bolts owned by a player also scan live monsters, excluding the owner and
            // architects, and deal gearDamage as indirect magic.
            if (gear() && living instanceof Player player) {
                for (Monster mob : level.getEntitiesOfClass(Monster.class, sweep, e -> e != living && !(e instanceof ScorchedArchitectEntity) && e.isAlive())) {
                    AABB box = mob.getBoundingBox().inflate(margin);
                    Optional<Vec3> at = box.contains(start) ? Optional.of(start) : box.clip(start, stop);
                    if (at.isPresent() && start.distanceToSqr(at.get()) <= best) { best = start.distanceToSqr(at.get()); target = mob; contact = at.get(); }
                }
                if (target != null) {
                    target.hurtOrSimulate(damageSources().indirectMagic(this, player), gearDamage);
                    // A resonant wave hitting any part also sends a core rescue hit: 4.0 in the
                    // vanilla profile, otherwise 30000.0.
                    if (wave() && resonant() && target instanceof ScorchedArchitectPart part) part.getParent().combat().rescueHit(Part.CORE, player, part.getParent().vanillaProfile() ? 4.0 : 30000.0);
                }
            } else if (target != null) {
                // Other non-boss bolts hit only architect parts, for a fixed 1.75 mob-attack
                // damage.
                target.hurtOrSimulate(damageSources().mobAttack(living), 1.75F);
            }
        }
        // Any entity or block hit ends the bolt after a burst at the contact point, or at the
        // block hit point when no entity was struck.
        if (target != null || hit.getType() != HitResult.Type.MISS) {
            Vec3 p = contact == null ? stop : contact;
            level.sendParticles(hostile() ? blue() ? ParticleTypes.SOUL_FIRE_FLAME : ParticleTypes.FLAME : ParticleTypes.END_ROD, p.x, p.y, p.z, 10, .16, .16, .16, .045);
            discard();
        } else {
            // The bolt is removed rather than moved into an unloaded chunk.
            if (!level.hasChunkAt(BlockPos.containing(end))) { discard(); return; }
            setPos(end);
        }
    }

    /**
     * Routes through TagSnapshot so the CompoundTag overload below holds the field logic for
     * loading.
     */
    @Override protected void readAdditionalSaveData(ValueInput value) { readAdditionalSaveData(TagSnapshot.read(value)); }
    protected void readAdditionalSaveData(CompoundTag tag) {
        shieldRule = ShieldRules.read(tag.getStringOr("ShieldRule", ""));
        // GUARDABLE is not saved; it is rebuilt from the loaded rule.
        entityData.set(GUARDABLE, EncounterShield.blockable(shieldRule));
        // Without an Owner entry ownerId stays as it was, so a fresh bolt keeps null and is
        // discarded on its next tick.
        if (tag.read("Owner", UUIDUtil.CODEC).isPresent()) ownerId = tag.read("Owner", UUIDUtil.CODEC).orElseThrow();
        // Missing flags load as false, which differs from the synced default of true for HOSTILE.
        entityData.set(HOSTILE, tag.getBooleanOr("Hostile", false));
        entityData.set(BLUE, tag.getBooleanOr("Blue", false));
        // A missing GearDamage loads as 0, below the launchers' minimum of 1.
        entityData.set(GEAR, tag.getBooleanOr("Gear", false)); gearDamage = tag.getFloatOr("GearDamage", 0);
        entityData.set(WAVE, tag.getBooleanOr("Wave", false)); entityData.set(RESONANT, tag.getBooleanOr("Resonant", false));
    }
    @Override protected void addAdditionalSaveData(ValueOutput value) { CompoundTag tag = new CompoundTag(); addAdditionalSaveData(tag); TagSnapshot.write(value, tag); }
    protected void addAdditionalSaveData(CompoundTag tag) {
        // Saved by enum name for ShieldRules.read to parse on load.
        tag.putString("ShieldRule", shieldRule.name());
        if (ownerId != null) tag.store("Owner", UUIDUtil.CODEC, ownerId);
        tag.putBoolean("Hostile", hostile()); tag.putBoolean("Blue", blue());
        tag.putBoolean("Gear", gear()); tag.putFloat("GearDamage", gearDamage); tag.putBoolean("Wave", wave()); tag.putBoolean("Resonant", resonant());
    }
    @Override public Packet<ClientGamePacketListener> getAddEntityPacket(ServerEntity entity) { return super.getAddEntityPacket(entity); }
    /**
     * Not pickable and ignoring all damage, so players cannot target or destroy bolts.
     */
    @Override public boolean isPickable() { return false; }
    @Override public boolean hurtServer(ServerLevel level, DamageSource source, float amount) { return false; }
}
