/*
 * Shows one orbiting cinder or eclipse crystal tied to a boss by its network id, an index and the
 * start tick of the attack that spawned it. Each tick the node asks the boss where it should be,
 * and removes itself once the boss is gone or has moved to another attack, restarted it or been
 * interrupted. hurtServer lets encounter actors shatter the node; healing crystals need a
 * projectile hit.
 */
package com.dorrolia.scorchedarchitect.entity;

import com.dorrolia.scorchedarchitect.combat.EncounterDamage;
import com.dorrolia.scorchedarchitect.core.Attack;
import com.dorrolia.scorchedarchitect.core.CinematicMath;
import com.dorrolia.scorchedarchitect.core.ReferenceAttackMotion;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerEntity;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

/**
 * Node entity for the Architect's orbiting cinders and eclipse conduit crystals. Encounter actors
 * shatter it with a hit; a healing crystal only breaks when the hit comes from a projectile.
 */
public final class CinderNodeEntity extends Entity {
    /**
     * OWNER holds the boss's int entity id rather than its UUID, and is -1 until bind runs.
     */
    private static final EntityDataAccessor<Integer> OWNER = SynchedEntityData.defineId(
            CinderNodeEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> INDEX = SynchedEntityData.defineId(
            CinderNodeEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> HEALING = SynchedEntityData.defineId(
            CinderNodeEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * CAST records the boss's attack start at bind, so a node from an earlier cast of the same
     * attack sees a different start and removes itself.
     */
    private static final EntityDataAccessor<Long> CAST = SynchedEntityData.defineId(
            CinderNodeEntity.class, EntityDataSerializers.LONG);

    public CinderNodeEntity(EntityType<?> type, Level level) {
        super(type, level);
        noPhysics = true;
        setNoGravity(true);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(HEALING, false);
        builder.define(OWNER, -1);
        builder.define(INDEX, 0);
        builder.define(CAST, 0L);
    }

    /**
     * bind sets HEALING from the boss's current attack. It must run before the node is ticked,
     * otherwise owner stays null and the server removes the node after 10 ticks.
     */
    public void bind(ScorchedArchitectEntity boss, int index) {
        entityData.set(HEALING, boss.attack() == Attack.ECLIPSE_CONDUITS);
        entityData.set(OWNER, boss.getId());
        entityData.set(INDEX, index);
        entityData.set(CAST, boss.attackStart());
    }

    public ScorchedArchitectEntity owner() {
        return level().getEntity(entityData.get(OWNER)) instanceof ScorchedArchitectEntity boss ? boss : null;
    }

    public boolean healing() { return entityData.get(HEALING); }

    /**
     * A node stays valid only while the boss runs the attack that matches its kind: eclipse
     * conduits for healing nodes, orbiting cinders for the rest.
     */
    private boolean correctAttack(ScorchedArchitectEntity boss) {
        return boss.attack() == (healing() ? Attack.ECLIPSE_CONDUITS : Attack.ORBITING_CINDERS);
    }

    public int index() { return entityData.get(INDEX); }

    @Override
    public void tick() {
        super.tick();
        ScorchedArchitectEntity boss = owner();
        if (boss == null) {
            // The 10-tick grace allows for the owner lookup failing briefly. Only the server
            // removes the node.
            if (!level().isClientSide() && tickCount > 10) discard();
            return;
        }
        if (boss.isRemoved() || !correctAttack(boss)
                || boss.attackStart() != entityData.get(CAST) || boss.referenceInterrupted()) {
            if (!level().isClientSide()) discard();
            return;
        }
        // The orbit point comes from the boss's local aim, the node index, the attack age and
        // timing. authoredWorld turns it into a world position, which is then lowered by 0.7.
        CinematicMath.Point local = ReferenceAttackMotion.node(new CinematicMath.Point(
                boss.aimLocalX(), 0, boss.aimLocalZ()), index(), boss.attackAge(0),
                boss.attackTiming());
        Vec3 position = boss.authoredWorld(local).add(0, -0.7, 0);
        // Healing crystals ignore the orbit and sit around the arena anchor, spaced by index and
        // crystal count.
        if (healing()) {
            CinematicMath.Point crystal = ReferenceAttackMotion.crystal(index(),
                    boss.referenceCrystalCount(), boss.attackAge(0));
            position = boss.arenaAnchor().add(crystal.x(), crystal.y(), crystal.z());
        }
        setPos(position);
    }

    @Override
    public boolean isPickable() { return !isRemoved(); }

    @Override
    public boolean isPushable() { return false; }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // On the client the hit is reported as accepted without any further checks.
        if (level().isClientSide()) return true;
        ScorchedArchitectEntity boss = owner();
        // Damage is refused when it is not positive, the owner is missing or in another attack,
        // the boss hit its own node, or the attacker is not a valid living actor of this
        // encounter.
        if (amount <= 0 || boss == null || !correctAttack(boss) || source.getEntity() == boss
                || !(source.getEntity() instanceof LivingEntity attacker)
                || !EncounterDamage.valid(attacker) || !boss.combat().actors().contains(attacker)) return false;
        // A healing crystal breaks only when the direct source of the damage is a projectile.
        if (healing() && !(source.getDirectEntity() instanceof Projectile)) return false;
        shatter();
        return true;
    }

    /**
     * Effects are sent only from a server level, but the node is discarded on either side.
     */
    public void shatter() {
        if (level() instanceof ServerLevel level) {
            level.sendParticles(ParticleTypes.END_ROD, getX(), getY() + 0.7, getZ(),
                    15, 0.5, 0.5, 0.5, 0.12);
            level.playSound(null, getX(), getY(), getZ(), SoundEvents.AMETHYST_BLOCK_BREAK,
                    SoundSource.HOSTILE, 1.3F, 1.3F);
        }
        discard();
    }

    /**
     * Nothing is saved, so a reloaded node keeps no binding to its boss.
     */
    @Override protected void readAdditionalSaveData(ValueInput input) { }
    @Override protected void addAdditionalSaveData(ValueOutput output) { }

    @Override
    public Packet<ClientGamePacketListener> getAddEntityPacket(ServerEntity serverEntity) {
        return super.getAddEntityPacket(serverEntity);
    }
}
