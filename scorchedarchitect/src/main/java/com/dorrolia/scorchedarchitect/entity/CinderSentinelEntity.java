/*
 * A monster summoned by a ScorchedArchitectEntity. It circles that boss's arena anchor and winds
 * up bolt shots or melee sweeps against the nearest eligible encounter player, and it stands down
 * while the boss retaliates, is exposed or runs an exclusive attack. bind must run first: it sets
 * the owner, anchor, orbit and role, and tick discards the sentinel when no owner resolves. The
 * windup counter is synced data, so clients can interpolate the slash. Role 3 keeps a separate
 * tank pool that hurtServer, setHealth, die and kill route through, with vanilla health only
 * mirroring it.
 */
package com.dorrolia.scorchedarchitect.entity;

import com.dorrolia.scorchedarchitect.combat.EncounterDamage;
import com.dorrolia.scorchedarchitect.combat.FireStormTrial;
import com.dorrolia.scorchedarchitect.core.FireStorm;
import com.dorrolia.scorchedarchitect.core.NetheriteBalance;
import com.dorrolia.scorchedarchitect.core.Phase;
import com.dorrolia.scorchedarchitect.core.SentinelMotion;
import com.dorrolia.scorchedarchitect.core.ShieldRules;
import com.dorrolia.scorchedarchitect.core.SkillCheckMath;
import com.dorrolia.scorchedarchitect.event.CommandOrigin;
import com.dorrolia.scorchedarchitect.port.TagSnapshot;

import java.util.Comparator;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.item.component.SwingAnimation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

public final class CinderSentinelEntity extends Monster {
    /**
     * Windup counter: 0 means idle. Otherwise it starts at 1 and rises each tick until strike +
     * 12, then resets.
     */
    private static final EntityDataAccessor<Integer> WINDUP =
            SynchedEntityData.defineId(CinderSentinelEntity.class, EntityDataSerializers.INT);
    /**
     * Role index, kept in 0–3 by floorMod. It picks the name, flight (2), ranged (1, 2) or melee
     * (0, 3) style, and the larger size (3).
     */
    private static final EntityDataAccessor<Integer> ROLE =
            SynchedEntityData.defineId(CinderSentinelEntity.class, EntityDataSerializers.INT);
    /**
     * Always sized for role 3, whatever this entity's role, since only the bulwark uses the pool.
     */
    private static float tankMax() { return NetheriteBalance.sentinelHealth(3); }
    /**
     * Resets max health for the current role and sets health to that max times the ratio clamped
     * to [0,1]. It calls super.setHealth so the bulwark filter cannot drop the write.
     */
    private void vanillaStats(double healthRatio) {
        getAttribute(Attributes.MAX_HEALTH).setBaseValue(NetheriteBalance.sentinelHealth(role()));
        super.setHealth((float) (getMaxHealth() * Math.max(0, Math.min(1, healthRatio))));
    }
    private float tankHealth = tankMax();
    /**
     * Set only inside hurtServer, so that setHealth lets the resulting vanilla health change
     * through.
     */
    private boolean healthMutation;
    /**
     * When set, targeting and maze hit checks single out this player.
     */
    private UUID trialPlayer;
    /**
     * Synced windup values from the previous and current tick, used by slashAge(partial).
     */
    private int previousSlash, currentSlash;

    private UUID owner;
    private Vec3 center = Vec3.ZERO;
    /**
     * Fixed when a windup starts, so a strike lands where the target stood then.
     */
    private Vec3 aim = Vec3.ZERO;
    private double radius;
    private double angle;
    /**
     * Ticks until the next windup may start; 50 delays the first one.
     */
    private int cooldown = 50;

    public CinderSentinelEntity(EntityType<? extends CinderSentinelEntity> type, Level level) {
        super(type, level);
        setPersistenceRequired();
        xpReward = 0;
    }

    public static AttributeSupplier.Builder attributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 500)
                .add(Attributes.MOVEMENT_SPEED, 0.29)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.6)
                .add(Attributes.FOLLOW_RANGE, 32);
    }

    @Override protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(WINDUP, 0);
        builder.define(ROLE, 0);
    }
    public int role() { return entityData.get(ROLE); }
    public void bind(ScorchedArchitectEntity boss, int role) {
        // floorMod maps any int into 0–3, for example -1 to 3. The name switch then reads the
        // stored role.
        entityData.set(ROLE, Math.floorMod(role, 4)); bind(boss);
        String name = switch (role()) {
            case 1 -> "Pyre Cantor";
            case 2 -> "Ashwing Reaver";
            case 3 -> "Cinder Bulwark";
            default -> "Cinder Warden";
        };
        setCustomName(Component.literal("Enemy · " + name).withStyle(ChatFormatting.GOLD));
        setCustomNameVisible(true);
    }

    public void bind(ScorchedArchitectEntity boss) {
        owner = boss.getUUID();
        center = boss.arenaAnchor();
        // Orbit radius and angle continue from wherever the sentinel stands when bound.
        radius = position().subtract(center).horizontalDistance();
        angle = Math.atan2(getZ() - center.z, getX() - center.x);
        vanillaStats(1);
    }

    public void trialFor(UUID player) { trialPlayer = player; }
    public boolean trialForPlayer(UUID player) { return player.equals(trialPlayer); }
    public float remainingTankHealth() { return tankHealth; }
    public boolean ownedBy(UUID owner) { return owner.equals(this.owner); }

    public int slashAge() { return entityData.get(WINDUP); }
    /**
     * The client reads currentSlash, the server the live value. A step of at most 1 is
     * interpolated, for example 5 to 6 at partial 0.25 gives 5.25. A reset or restart snaps to the
     * new value.
     */
    public double slashAge(double partial) {
        int now = level().isClientSide() ? currentSlash : slashAge();
        return slashAge() == 0 ? 0 : Math.abs(now - previousSlash) <= 1 ?
                previousSlash + (now - previousSlash) * Math.max(0, Math.min(1, partial)) : now;
    }

    @Override public void tick() {
        // previousSlash is taken before super.tick, so a synced update during the tick shows up
        // only in currentSlash.
        previousSlash = currentSlash;
        super.tick();
        currentSlash = slashAge();
        if (!(level() instanceof ServerLevel server)) return;
        Entity entity = owner == null ? null : server.getEntity(owner);
        if (!(entity instanceof ScorchedArchitectEntity boss)) { discard(); return; }
        boolean maze = boss.encounter().phase() == Phase.CORE_EXPOSED;
        // The sentinel survives only in CORE_EXPOSED or a combat phase, and for at most 2400
        // ticks.
        if ((boss.encounter().phase() != Phase.CORE_EXPOSED && !boss.encounter().phase().combat())
                || tickCount > 2400) { discard(); return; }
        setNoGravity(role() == 2);
        // Picks the nearest valid player, limited to trialPlayer if one is set. In the maze, a
        // protected player counts only if this is their trial sentinel and combatCheck passes, and
        // every candidate must be within 32 blocks.
        ServerPlayer target = boss.combat().activePlayers().stream()
                .filter(EncounterDamage::valid)
                .filter(player -> trialPlayer == null || trialPlayer.equals(player.getUUID()))
                .filter(player -> !maze || (!FireStormTrial.protectedCheck(boss, player)
                        || trialForPlayer(player.getUUID()) && FireStormTrial.combatCheck(boss, player))
                        && distanceToSqr(player) < 32.0 * 32.0)
                .min(Comparator.comparingDouble(this::distanceToSqr)).orElse(null);
        // Ticks spent in the phase beyond the first 240, never negative.
        int mazeAge = Math.max(0, boss.encounter().phaseTicks() - 240);
        // Withholding cancels any windup in progress and keeps the cooldown at least 12.
        boolean withhold = boss.retaliating()
                || !maze && (SkillCheckMath.exclusive(boss.attack()) || boss.exposed())
                || maze && (target == null
                || FireStorm.echo(mazeAge, boss.arenaRadius()));
        if (withhold) {
            entityData.set(WINDUP, 0);
            cooldown = Math.max(cooldown, 12);
        }
        boolean melee = role() == 0 || role() == 3;
        int age = slashAge();
        int strike = SentinelMotion.strike(role());
        if (role() == 2) {
            // Role 2 hovers 3.5 above the anchor, or 2 above the target capped at anchor + 42,
            // with a ±0.35 bob. Its vertical speed is 12% of the gap, so a 10-block gap climbs 1.2
            // per tick.
            double board = center.y + 3.5D;
            double lift = (maze || target == null ? board
                    : Math.min(center.y + 42.0D, target.getY() + 2.0D))
                    + Math.sin(tickCount * 0.07D) * 0.35D;
            setDeltaMovement(getDeltaMovement().x, (lift - getY()) * 0.12D, getDeltaMovement().z);
        }
        // While winding up, the sentinel stops pathing and keeps 40% of its horizontal speed each
        // tick.
        if (age > 0) {
            getNavigation().stop();
            setDeltaMovement(getDeltaMovement().multiply(0.4, 1.0, 0.4));
            // Ranged telegraph: every fourth windup tick before the strike, it draws 8 flames from
            // the eye toward aim, the last at 7/8 of the way.
            if (!melee && age < strike && age % 4 == 0) {
                Vec3 eye = getEyePosition(), delta = aim.subtract(eye);
                for (int step = 0; step < 8; step++) {
                    Vec3 mark = eye.add(delta.scale(step / 8.0D));
                    server.sendParticles(ParticleTypes.SMALL_FLAME, mark.x, mark.y, mark.z, 1, 0, 0, 0, 0);
                }
            }
            if (age == strike && !melee) {
                swing(InteractionHand.MAIN_HAND, SwingAnimation.DEFAULT, true);
                Vec3 eye = getEyePosition(), dir = aim.subtract(eye).normalize();
                // The Pyre Cantor fires two slower bolts turned ±0.16 rad about the vertical axis.
                // Role 2 fires one faster bolt.
                if (role() == 1) {
                    for (float spread : new float[] { -0.16F, 0.16F }) ArchitectBoltEntity.launch(boss,
                            eye, dir.yRot(spread), 0.72D);
                } else {
                    ArchitectBoltEntity.launch(boss, eye, dir, 0.9D);
                }
            }
            if (age == strike && melee) {
                swing(InteractionHand.MAIN_HAND, SwingAnimation.DEFAULT, true);
                server.playSound(null, blockPosition(), SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.HOSTILE, 1, 0.6F);
                for (ServerPlayer player : boss.combat().activePlayers()) {
                    // Skips protected maze players unless they are this sentinel's trial player
                    // and pass combatCheck.
                    if (maze && FireStormTrial.protectedCheck(boss, player)
                            && (!trialForPlayer(player.getUUID()) || !FireStormTrial.combatCheck(boss, player))) continue;
                    // A hit needs the player within 2.6 of aim and within 4.5 of the sentinel.
                    if (player.distanceToSqr(aim) < 2.6 * 2.6 && distanceToSqr(player) < 4.5 * 4.5) {
                        EncounterDamage.strike(boss, player, 0.16D, 3.0F, true,
                                ShieldRules.Hit.SENTINEL_MELEE, this, position());
                    }
                }
            }
            // There are 12 recovery ticks after the strike. With strike 20, the counter runs
            // 1..32, resets, and sets the cooldown to 24 for melee or 40 for ranged.
            entityData.set(WINDUP, age >= strike + 12 ? 0 : age + 1);
            if (age >= strike + 12) cooldown = melee ? 24 : 40;
            // Skips movement for the whole windup.
            return;
        }
        if (cooldown > 0) cooldown--;
        // Starting a windup needs line of sight, a range of 3.7 for melee or 30 for ranged, and a
        // zero cooldown. Ranged aim is one block above the target's feet.
        if (!withhold && target != null && hasLineOfSight(target)
                && distanceToSqr(target) < (melee ? 3.7 * 3.7 : 30 * 30) && cooldown == 0) {
            aim = target.position().add(0, melee ? 0 : 1, 0);
            entityData.set(WINDUP, 1);
            getLookControl().setLookAt(target, 360, 360);
            server.playSound(null, blockPosition(), SoundEvents.IRON_GOLEM_STEP, SoundSource.HOSTILE, 0.7F, 1.3F);
        } else if (withhold) {
            if (tickCount % 12 == 0 || getNavigation().isDone()) {
                angle += 0.16;
                // The patrol radius is clamped to arena radius minus 6, but never below 8. The
                // angle steps 0.16 rad every 12 ticks or on arrival.
                double patrol = Math.max(8, Math.min(boss.arenaRadius() - 6, radius));
                getNavigation().moveTo(center.x + Math.cos(angle) * patrol, center.y,
                        center.z + Math.sin(angle) * patrol, 0.85);
            }
            if (role() == 2) {
                // The flyer also gets a 0.09 push along the orbit tangent.
                Vec3 tangent = new Vec3(-Math.sin(angle), 0, Math.cos(angle)).scale(0.09);
                setDeltaMovement(tangent.x, getDeltaMovement().y, tangent.z);
            }
        } else if (target != null) {
            if (role() == 2) {
                // The flyer steers at 0.11 horizontally straight at the target. Others re-path
                // every 8 ticks, with the bulwark slower.
                Vec3 rush = target.position().subtract(position()).multiply(1, 0, 1).normalize().scale(0.11);
                setDeltaMovement(rush.x, getDeltaMovement().y, rush.z);
            } else if (tickCount % 8 == 0 || getNavigation().isDone()) {
                getNavigation().moveTo(target, role() == 3 ? 0.82 : 1.2);
            }
            getLookControl().setLookAt(target, 20, 20);
        } else if (tickCount % 20 == 0) {
            // With no target, it orbits at the unclamped bind radius, stepping 0.22 rad every 20
            // ticks.
            angle += 0.22;
            getNavigation().moveTo(center.x + Math.cos(angle) * radius, center.y,
                    center.z + Math.sin(angle) * radius, 0.8);
        }
    }

    @Override public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // For role 3, only hits from a living attacker while damageCooldownTime is at most 10
        // drain the pool.
        if (role() != 3) return super.hurtServer(level, source, amount);
        // The bulwark drains its own tank pool; vanilla health only mirrors that pool.
        if (!Float.isNaN(amount) && !(amount <= 0) && !level().isClientSide()
                && this.damageCooldownTime <= 10
                && !(tankHealth <= 0) && source.getEntity() != null && source.getEntity().isAlive()) {
            // Each hit drains at most 12, so a 30-point hit removes 12.
            float tankDamage = Math.min(12, amount);
            if (tankDamage <= 0) return false;
            float previous = tankHealth;
            tankHealth = Math.max(0, tankHealth - tankDamage); healthMutation = true;
            // Invulnerability is cleared so super accepts the hit. It is lethal (max + 1) once the
            // pool is empty, and otherwise at most health - 1, which keeps the entity alive. If
            // super refuses, the pool is restored.
            try { this.setInvulnerableTime(0); this.damageCooldownTime = 0;
                boolean damaged = super.hurtServer(level, source, tankHealth <= 0 ?
                        getMaxHealth() + 1 : Math.min(100, getHealth() - 1));
                if (!damaged) tankHealth = previous; return damaged;
            } finally { healthMutation = false; if (tankHealth > 0)
                super.setHealth(Math.max(1, getMaxHealth() * tankHealth / tankMax())); }
        } return false;
    }
    @Override public void setHealth(float health) {
        // For a bound server-side bulwark with pool left, health writes from outside hurtServer
        // are dropped.
        if (owner == null || role() != 3 || level().isClientSide()
                || healthMutation || tankHealth <= 0) super.setHealth(health);
    }
    @Override public void die(DamageSource source) {
        // Death is suppressed while the bulwark pool remains.
        if (!(role() == 3 && tankHealth > 0)) super.die(source);
    }
    @Override public void kill(ServerLevel level) {
        // A bulwark with pool left can be killed only while CommandOrigin.current() is non-null.
        if (role() != 3 || tankHealth <= 0 || CommandOrigin.current() != null) super.kill(level);
    }
    @Override protected EntityDimensions getDefaultDimensions(Pose pose) {
        return role() == 3 ? super.getDefaultDimensions(pose).scale(1.3F) : super.getDefaultDimensions(pose);
    }
    @Override public void onSyncedDataUpdated(EntityDataAccessor<?> data) {
        super.onSyncedDataUpdated(data);
        // Refreshing dimensions when the role syncs keeps the client hitbox in step with the 1.3×
        // bulwark scale.
        if (ROLE.equals(data)) refreshDimensions();
    }

    @Override public void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        // Custom fields go into a separate CompoundTag that TagSnapshot writes after the vanilla
        // data.
        CompoundTag tag = new CompoundTag();
        addAdditionalSaveData(tag);
        TagSnapshot.write(output, tag);
    }
    public void addAdditionalSaveData(CompoundTag tag) {
        if (owner != null) tag.store("ArchitectOwner", UUIDUtil.CODEC, owner);
        tag.putInt("Role", role()); tag.putFloat("TankHealth", tankHealth);
        // The saved maximum lets load rescale the pool if sentinelHealth(3) changes.
        tag.putFloat("TankMax", tankMax());
        if (trialPlayer != null) tag.store("TrialPlayer", UUIDUtil.CODEC, trialPlayer);
        tag.putDouble("Radius", radius); tag.putDouble("CenterX", center.x);
        tag.putDouble("CenterY", center.y); tag.putDouble("CenterZ", center.z);
    }
    @Override public void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input); readAdditionalSaveData(TagSnapshot.read(input));
    }
    public void readAdditionalSaveData(CompoundTag tag) {
        if (tag.read("ArchitectOwner", UUIDUtil.CODEC).isPresent()) {
            owner = tag.read("ArchitectOwner", UUIDUtil.CODEC).orElseThrow();
        }
        entityData.set(ROLE, Math.floorMod(tag.getIntOr("Role", 0), 4));
        // A missing TankMax falls back to 75000 * 5, and a missing TankHealth to full. The clamped
        // fraction rescales to the current max, so 300 of 600 becomes half. A non-finite or
        // non-positive max resets to full.
        float oldMax = tag.contains("TankMax") ? tag.getFloatOr("TankMax", 0) : 75000 * 5F;
        float oldHealth = tag.contains("TankHealth") ? tag.getFloatOr("TankHealth", 0) : oldMax;
        tankHealth = Float.isFinite(oldMax) && oldMax > 0 && Float.isFinite(oldHealth)
                ? Math.max(0, Math.min(1, oldHealth / oldMax)) * tankMax() : tankMax();
        // Other roles keep the health fraction read by super before vanillaStats resets max health
        // for the role.
        double ratio = role() == 3 ? tankHealth / tankMax() : getHealth() / getMaxHealth();
        vanillaStats(ratio);
        if (tag.read("TrialPlayer", UUIDUtil.CODEC).isPresent()) {
            trialPlayer = tag.read("TrialPlayer", UUIDUtil.CODEC).orElseThrow();
        }
        // Radius and center default to 0. Angle and aim are not saved and start again from their
        // field defaults.
        radius = tag.getDoubleOr("Radius", 0);
        center = new Vec3(tag.getDoubleOr("CenterX", 0),
                tag.getDoubleOr("CenterY", 0), tag.getDoubleOr("CenterZ", 0));
    }
}
