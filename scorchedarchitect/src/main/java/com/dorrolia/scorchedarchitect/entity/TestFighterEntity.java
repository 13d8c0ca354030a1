/*
 * Mob that fights the boss in one of three roles: 0 walks to limbs and strikes in melee, 1 orbits
 * and fires bolts and heals its player, 2 does the same while flying. bindSupport turns it into an
 * ally tied to one boss UUID and one player UUID. A lethal health set on an ally with revivals
 * left puts it into a downed state instead. Each server tick handles the downed countdown, support
 * upkeep, boss lookup and pause checks, then runs the melee or ranged routine. avoidance reads the
 * boss's current attack to pick an escape point, and walk keeps goals inside the arena.
 */
package com.dorrolia.scorchedarchitect.entity;

import com.dorrolia.scorchedarchitect.combat.CinematicService;
import com.dorrolia.scorchedarchitect.core.Attack;
import com.dorrolia.scorchedarchitect.core.CelestialHazards;
import com.dorrolia.scorchedarchitect.core.CombatMath;
import com.dorrolia.scorchedarchitect.core.HazardMath;
import com.dorrolia.scorchedarchitect.port.TagSnapshot;

import java.util.Arrays;
import java.util.List;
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
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public final class TestFighterEntity extends PathfinderMob {
    /**
     * Cached target; refreshed from ownerBoss every 20 ticks for allies, otherwise set to the
     * nearest boss within 96 blocks once lost.
     */
    private ScorchedArchitectEntity boss;
    /**
     * Ticks until the next melee strike or bolt; it counts down only on ticks that reach the
     * combat section.
     */
    private int attackCooldown;
    private static final EntityDataAccessor<Boolean> SUPPORT = SynchedEntityData.defineId(
            TestFighterEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * Remaining downed ticks; any value above 0 means downed.
     */
    private static final EntityDataAccessor<Integer> DOWN = SynchedEntityData.defineId(
            TestFighterEntity.class, EntityDataSerializers.INT);
    /**
     * Server copy of guarding(), synced so clients can read it without a boss reference.
     */
    private static final EntityDataAccessor<Boolean> GUARD = SynchedEntityData.defineId(
            TestFighterEntity.class, EntityDataSerializers.BOOLEAN);
    private UUID ownerBoss;
    private UUID ownerPlayer;
    /**
     * Consecutive failed 20-tick upkeep checks; the third failure in a row dismisses the ally.
     */
    private int missingBoss;
    /**
     * Revivals already used; setHealth allows at most 3.
     */
    private int revivals;
    private final int role;
    public int role() { return role; }

    public TestFighterEntity(EntityType<? extends TestFighterEntity> type, Level level) { this(type, level, 0); }
    public TestFighterEntity(EntityType<? extends TestFighterEntity> type, Level level, int role) {
        super(type, level);
        this.role = role;
        this.setPersistenceRequired();
        // The flying role moves by setting its velocity directly in rangedTick, so gravity is
        // turned off.
        setNoGravity(role == 2);
    }

    public static AttributeSupplier.Builder attributes() {
        return Mob.createMobAttributes()
            .add(Attributes.MAX_HEALTH, 600.0)
            .add(Attributes.MOVEMENT_SPEED, 0.36)
            .add(Attributes.ARMOR, 24.0)
            .add(Attributes.ARMOR_TOUGHNESS, 10.0)
            .add(Attributes.ATTACK_DAMAGE, 2.0)
            .add(Attributes.FOLLOW_RANGE, 96.0)
            .add(Attributes.KNOCKBACK_RESISTANCE, 0.8);
    }

    @Override protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(SUPPORT, false);
        builder.define(DOWN, 0);
        builder.define(GUARD, false);
    }
    /**
     * Fills health and names the ally by role; the UUIDs are what tick and supports() use from
     * then on.
     */
    public void bindSupport(ScorchedArchitectEntity owner, UUID player) {
        this.boss = owner; this.ownerBoss = owner.getUUID(); this.ownerPlayer = player;
        this.entityData.set(SUPPORT, true);
        this.setHealth(this.getMaxHealth());
        this.setCustomName(Component.literal("Ally · " + (role == 0 ? "Oathbound Warden" : role == 1 ? "Ember Cantor" : "Dawnwing Sentinel")).withStyle(ChatFormatting.AQUA));
        this.setCustomNameVisible(true);
    }
    public boolean support() { return this.entityData.get(SUPPORT); }
    /**
     * Compares against the bound boss UUID; id must not be null.
     */
    public boolean supports(UUID id) { return support() && id.equals(ownerBoss); }
    public boolean downed() { return this.entityData.get(DOWN) > 0; }
    /**
     * Only the melee role guards, and only while the boss is not exposed; clients use the synced
     * flag because boss is set only on the server.
     */
    public boolean guarding() {
        return !downed() && role == 0 && (this.level().isClientSide()
            ? this.entityData.get(GUARD) : boss != null && !boss.exposed());
    }
    /**
     * Scales raw damage to 12 percent, capped at 28: 100 gives 12, and anything above about 233
     * gives 28.
     */
    public float encounterDamage(float raw) { return Math.min(28.0F, raw * 0.12F); }
    public void dismiss() {
        if (this.level() instanceof ServerLevel s) s.sendParticles(ParticleTypes.END_ROD, this.getX(), this.getY() + 1.0,
            this.getZ(), 24, 0.5, 0.8, 0.5, 0.035);
        this.discard();
    }
    @Override public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // Downed fighters take no damage.
        if (downed()) return false;
        return super.hurtServer(level, source, amount);
    }
    @Override public void setHealth(float health) {
        // Ignores further lethal sets while downed, so the fighter cannot die mid-countdown.
        if (downed() && health <= 0.0F) return;
        // On the server, a lethal set on an ally with revivals left becomes 160 downed ticks at 1
        // health with movement stopped; the fourth lethal set goes through normally.
        if (support() && health <= 0.0F && revivals < 3 && !this.level().isClientSide()) {
            revivals++; this.entityData.set(DOWN, 160); super.setHealth(1.0F);
            this.getNavigation().stop(); this.setDeltaMovement(net.minecraft.world.phys.Vec3.ZERO); return;
        }
        super.setHealth(health);
    }
    /**
     * A downed state begun by setHealth blocks the death that would follow.
     */
    @Override public void die(DamageSource source) { if (!downed()) super.die(source); }

    @Override public void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        // Support fields go in their own compound, written through TagSnapshot after the base
        // data.
        CompoundTag n = new CompoundTag();
        writeSupport(n);
        TagSnapshot.write(output, n);
    }
    private void writeSupport(CompoundTag n) {
        if (ownerBoss != null) n.store("SupportBoss", UUIDUtil.CODEC, ownerBoss);
        if (ownerPlayer != null) n.store("SupportPlayer", UUIDUtil.CODEC, ownerPlayer);
        n.putBoolean("Support", support()); n.putInt("Down", entityData.get(DOWN)); n.putInt("Revivals", revivals);
    }
    @Override public void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        readSupport(TagSnapshot.read(input));
    }
    private void readSupport(CompoundTag n) {
        // Absent keys leave the UUIDs null, flags false and counters 0.
        ownerBoss = n.read("SupportBoss", UUIDUtil.CODEC).isPresent() ? n.read("SupportBoss", UUIDUtil.CODEC).orElseThrow() : null;
        ownerPlayer = n.read("SupportPlayer", UUIDUtil.CODEC).isPresent() ? n.read("SupportPlayer", UUIDUtil.CODEC).orElseThrow() : null;
        entityData.set(SUPPORT, n.getBooleanOr("Support", false));
        entityData.set(DOWN, n.getIntOr("Down", 0)); revivals = n.getIntOr("Revivals", 0);
    }

    @Override protected void registerGoals() { this.goalSelector.addGoal(0, new FloatGoal(this)); }
    @Override public boolean removeWhenFarAway(double distance) { return false; }

    @Override public void tick() {
        super.tick();
        if (this.level().isClientSide() || !this.isAlive()) return;
        // An ally leaves as soon as its own boss opens its core; this runs before the downed
        // check, so downed allies leave too.
        if (support() && ownerBoss != null && ((ServerLevel) this.level()).getEntity(ownerBoss) instanceof ScorchedArchitectEntity owner
                && owner.coreIsOpen()) { dismiss(); return; }
        entityData.set(GUARD, guarding());
        if (downed()) {
            entityData.set(DOWN, entityData.get(DOWN) - 1); setDeltaMovement(net.minecraft.world.phys.Vec3.ZERO);
            // When the countdown reaches 0, health is set straight to 55 percent of max (330 of
            // 600) and effects are cleared; returning here keeps a downed fighter from acting.
            if (!downed()) { super.setHealth(getMaxHealth() * 0.55F); this.removeAllEffects(); }
            return;
        }
        // A cinematic hold stops everything below, but the downed countdown above still runs.
        if (CinematicService.isHeld(this)) return;
        if (support() && this.tickCount % 20 == 0) {
            ServerLevel level = (ServerLevel) this.level();
            ServerPlayer p = ownerPlayer == null ? null : level.getServer().getPlayerList().getPlayer(ownerPlayer);
            Entity bound = ownerBoss == null ? null : level.getEntity(ownerBoss);
            // A missing, dormant or finale boss, or an absent, dead or off-level player, counts as
            // a miss and skips combat for this tick.
            if (!(bound instanceof ScorchedArchitectEntity b) || b.isRemoved() || b.dormant() || b.encounter().phase().finale()
                    || p == null || !p.isAlive() || p.level() != level) { if (++missingBoss >= 3) dismiss(); return; }
            boss = b; missingBoss = 0;
            // Inside the 20-tick block, so this gives 5 health every 80 ticks.
            if (this.tickCount % 80 == 0) this.heal(5.0F);
            // The Cantor heals its player 2 health every 160 ticks if within 30 blocks (900 is 30
            // squared).
            if (role == 1 && this.tickCount % 160 == 0 && p.distanceToSqr(this) < 900.0) {
                p.heal(2.0F); level.sendParticles(ParticleTypes.ENCHANT, p.getX(), p.getY() + 1.0, p.getZ(),
                    18, 0.6, 0.8, 0.6, 0.05);
                this.swing(InteractionHand.MAIN_HAND, net.minecraft.world.item.component.SwingAnimation.DEFAULT, true);
            }
        }
        if (attackCooldown > 0) attackCooldown--;
        if (boss == null || boss.isRemoved() || !boss.isAlive() || boss.level() != this.level()) {
            // The search for a new boss is throttled to once every 20 ticks and picks the closest
            // by squared distance.
            if (this.tickCount % 20 != 0) return;
            boss = this.level().getEntitiesOfClass(ScorchedArchitectEntity.class, this.getBoundingBox().inflate(96.0))
                .stream().min(java.util.Comparator.comparingDouble(this::distanceToSqr)).orElse(null);
            if (boss == null) return;
        }
        // Repeats the core check against the cached boss, which may differ from the UUID lookup
        // above.
        if (support() && boss.coreIsOpen()) { dismiss(); return; }
        // Holds still while the boss retaliates or is out of combat without an open core; the
        // flyer's velocity is zeroed because nothing else would stop its drift.
        if (boss.retaliating() || (!boss.encounter().phase().combat() && !boss.coreIsOpen())) { this.getNavigation().stop(); if (role == 2) this.setDeltaMovement(net.minecraft.world.phys.Vec3.ZERO); return; }
        if (boss.attack() == Attack.STILLNESS_EDICT && !boss.exposed()) {
            // Freezes horizontal motion during Stillness Edict but keeps vertical speed for
            // walkers so they still fall.
            this.getNavigation().stop(); this.setDeltaMovement(0, role == 2 ? 0 : this.getDeltaMovement().y, 0); return;
        }
        if (role > 0) { rangedTick(); return; }
        // Ticks since the windup ended; negative during the windup.
        double elapsed = boss.attackAge(0) - boss.windup();
        if (boss.attack() == Attack.SEISMIC_RING && elapsed >= 0
                && Math.abs(flatDistance() - CombatMath.pulseRadius(elapsed + 3.0)) < 2.5) getJumpControl().jump();
        if (this.tickCount % 5 != 0) return;
        // Escaping a hazard takes priority over approaching a part.
        net.minecraft.world.phys.Vec3 safe = avoidance();
        if (safe != null) { walk(safe); return; }
        // Aims at the nearest unbroken limb, falling back to the core once every limb is broken.
        ScorchedArchitectPart part = Arrays.stream(boss.getParts())
            .filter(p -> p.part().isLimb() && !boss.isPartBroken(p.part()))
            .min(java.util.Comparator.comparingDouble(p -> p.position().distanceToSqr(this.position())))
            .orElse(boss.corePart);
        net.minecraft.world.phys.Vec3 p = part.position();
        net.minecraft.world.phys.Vec3 inward = this.position().subtract(p);
        inward = new net.minecraft.world.phys.Vec3(inward.x, 0, inward.z).normalize();
        if (inward.lengthSqr() < 0.01) inward = new net.minecraft.world.phys.Vec3(1, 0, 0);
        net.minecraft.world.phys.Vec3 target = new net.minecraft.world.phys.Vec3(
            p.x, boss.arenaAnchor().y, p.z).add(inward.scale(2.2));
        if (!boss.exposed()) {
            net.minecraft.world.phys.Vec3 perimeter = this.position().subtract(boss.position());
            perimeter = new net.minecraft.world.phys.Vec3(perimeter.x, 0, perimeter.z).normalize();
            if (perimeter.lengthSqr() < 0.01) perimeter = new net.minecraft.world.phys.Vec3(1, 0, 0);
            // While the boss is not exposed, melee fighters hold a 12-block ring around the
            // anchor; allies instead stand 3 blocks from their player on the boss side.
            target = boss.arenaAnchor().add(perimeter.scale(12.0));
            if (support() && ownerPlayer != null) {
                ServerPlayer escort = ((ServerLevel) this.level()).getServer().getPlayerList().getPlayer(ownerPlayer);
                if (escort != null) target = escort.position().add(perimeter.scale(-3.0));
            }
        }
        walk(target);
        this.getLookControl().setLookAt(boss.getX(), boss.getY() + 6.0, boss.getZ(), 45, 45);
        // 12.25 is 3.5 squared, compared against the squared distance from the eye to the hitbox;
        // the hit deals 2 in the vanilla profile, otherwise 1200.
        if (boss.exposed() && attackCooldown == 0
                && distanceToBox(this.getEyePosition(), part.getBoundingBox()) < 12.25) {
            part.hurtOrSimulate(damageSources().mobAttack(this), boss.vanillaProfile() ? 2.0F : 1200.0F);
            this.swing(InteractionHand.MAIN_HAND, net.minecraft.world.item.component.SwingAnimation.DEFAULT, true);
            attackCooldown = 20;
        }
    }

    private void rangedTick() {
        if (this.tickCount % 5 != 0) return;
        this.getNavigation().stop();
        // The orbit angle advances 0.06 radians per 5-tick step, and the id times 29 offsets
        // spread fighters around the 27-block ring.
        double t = (this.tickCount + this.getId() * 29) * 0.012;
        net.minecraft.world.phys.Vec3 ring = boss.arenaAnchor();
        // The flyer also bobs between 10 and 18 blocks above the anchor.
        net.minecraft.world.phys.Vec3 goal = ring.add(Math.cos(t) * 27.0, role == 2 ? 14.0 + Math.sin(t * 0.4) * 4.0 : 0.0, Math.sin(t) * 27.0);
        net.minecraft.world.phys.Vec3 escape = avoidance();
        // An escape point replaces only the horizontal goal, keeping the orbit height.
        if (escape != null) goal = new net.minecraft.world.phys.Vec3(escape.x, goal.y, escape.z);
        if (role == 2) {
            net.minecraft.world.phys.Vec3 move = goal.subtract(this.position());
            // The flyer steers at 0.32 blocks per tick and stops within about 0.32 blocks (the
            // square root of 0.1); fall distance is reset since it never lands.
            this.setDeltaMovement(move.lengthSqr() < 0.1 ? net.minecraft.world.phys.Vec3.ZERO : move.normalize().scale(0.32));
            this.fallDistance = 0;
        } else this.getNavigation().moveTo(goal.x, ring.y, goal.z, 1.08);
        ScorchedArchitectPart part = Arrays.stream(boss.getParts())
            .filter(p -> p.part().isLimb() && !boss.isPartBroken(p.part()))
            .min(java.util.Comparator.comparingDouble(p -> p.position().distanceToSqr(this.position())))
            .orElse(boss.corePart);
        net.minecraft.world.phys.Vec3 target = part.getBoundingBox().getCenter();
        this.getLookControl().setLookAt(target.x, target.y, target.z, 45, 45);
        if (attackCooldown == 0) {
            net.minecraft.world.phys.Vec3 muzzle = this.getEyePosition().add(this.getLookAngle().scale(0.65));
            // The cooldown is set only when launch succeeds, so a failed shot is retried on the
            // next 5-tick step.
            if (ArchitectBoltEntity.launch(this, muzzle, target.subtract(muzzle), 1.6)) {
                this.swing(InteractionHand.MAIN_HAND, net.minecraft.world.item.component.SwingAnimation.DEFAULT, true);
                attackCooldown = role == 2 ? 34 : 28;
            }
        }
    }

    private double flatDistance() { return Math.hypot(this.getX() - boss.getX(), this.getZ() - boss.getZ()); }

    /**
     * Returns a point to move to, or null when there is no attack, the boss is exposed, or the
     * attack is younger than 6 ticks for allies or 12 for others.
     */
    private net.minecraft.world.phys.Vec3 avoidance() {
        Attack a = boss.attack();
        if (a == Attack.NONE || boss.exposed()) return null;
        double age = boss.attackAge(0); double elapsed = age - boss.windup();
        int hazardDelay = support() ? 6 : 12; if (age < hazardDelay) return null;
        net.minecraft.world.phys.Vec3 c = boss.position(), away = this.position().subtract(c);
        away = new net.minecraft.world.phys.Vec3(away.x, 0, away.z).normalize();
        if (away.lengthSqr() < 0.01) away = new net.minecraft.world.phys.Vec3(1, 0, 0);
        // Furnace Purge: anyone within 12 blocks moves to 15 blocks out along the same bearing.
        if (a == Attack.FURNACE_PURGE && flatDistance() < 12.0)
            return c.add(away.scale(15.0));
        if (a == Attack.DUAL_SMASH || a == Attack.HAND_CRUSH) for (int hand = 0; hand < 2; hand++) {
            net.minecraft.world.phys.Vec3 mark = boss.captureWorld(hand);
            // Within 4.25 blocks of either hand's mark, the fighter moves to 7.25 blocks from that
            // mark.
            if (Math.hypot(this.getX() - mark.x, this.getZ() - mark.z) < 4.25) {
                net.minecraft.world.phys.Vec3 outside = this.position().subtract(mark);
                outside = new net.minecraft.world.phys.Vec3(outside.x, 0, outside.z).normalize();
                if (outside.lengthSqr() < 0.01) outside = away;
                return mark.add(outside.scale(7.25));
            }
        }
        if (a == Attack.SEARING_LANCE && HazardMath.lanceHit(this.getX() - c.x, this.getZ() - c.z, boss.combat().angle(), boss.arenaRadius(), 4.0)) {
            // Sidesteps 7 blocks perpendicular to the lance, with the side chosen by id parity so
            // fighters split both ways.
            double side = this.getId() % 2 == 0 ? 1 : -1;
            return this.position().add(-Math.sin(boss.combat().angle()) * side * 7.0, 0,
                Math.cos(boss.combat().angle()) * side * 7.0);
        }
        if (a == Attack.STARFALL || a == Attack.HORIZON_SNARE || a == Attack.EMBER_EDICT) {
            List<net.minecraft.world.phys.Vec3> marks = a == Attack.HORIZON_SNARE
                ? List.of(boss.combat().aim()) : boss.combat().marks();
            for (net.minecraft.world.phys.Vec3 mark : marks)
                if (this.position().add(0, 1, 0).distanceToSqr(mark) < 36.0) {
                    net.minecraft.world.phys.Vec3 outside = this.position().subtract(mark);
                    outside = new net.minecraft.world.phys.Vec3(outside.x, 0, outside.z).normalize();
                    if (outside.lengthSqr() < 0.01) outside = away;
                    return this.position().add(outside.scale(8.0));
                }
        }
        if (a == Attack.ECLIPSE_LANCE) {
            net.minecraft.world.phys.Vec3 impact = boss.combat().aim();
            net.minecraft.world.phys.Vec3 beam = impact.subtract(boss.position());
            // Always sidesteps 7 blocks perpendicular to the beam, with no range check.
            return this.position().add(new net.minecraft.world.phys.Vec3(-beam.z, 0, beam.x).normalize().scale(7.0));
        }
        if (a == Attack.RIFT_CROSS || a == Attack.EXTINCTION_SPIRAL) {
            // Rift Cross adds a quarter turn, and another once 10 ticks have elapsed; the spiral
            // uses its angle 9 ticks ahead plus a sixth turn. The radius is the current distance
            // clamped to 10 to 20.
            double angle = a == Attack.RIFT_CROSS
                ? boss.combat().angle() + (elapsed >= 10 ? Math.PI / 4 : 0) + Math.PI / 4
                : CelestialHazards.spiralAngle(boss.combat().angle(), Math.max(0, elapsed) + 9.0) + Math.PI / 3;
            return c.add(Math.cos(angle) * Math.max(10.0, Math.min(20.0, flatDistance())), 0,
                Math.sin(angle) * Math.max(10.0, Math.min(20.0, flatDistance())));
        }
        if (a == Attack.WORLD_BREAKER) {
            // The cast truncates before the integer division: an elapsed of 50 gives 62/56 = 1,
            // and 100 gives 2, the cap.
            int wave = Math.max(0, Math.min(2, (int) (elapsed + 12.0) / 56));
            double gap = CelestialHazards.breakerGapAngle(wave, boss.combat().angle(), boss.combat().patternSeed());
            double current = Math.atan2(this.getZ() - c.z, this.getX() - c.x);
            // If the gap is more than a quarter turn from the fighter's bearing, the opposite
            // direction is used, so the fighter keeps to its own side.
            if (Math.abs(HazardMath.wrap(current - gap)) > Math.PI / 2) gap += Math.PI;
            return c.add(Math.cos(gap) * Math.max(10.0, Math.min(30.0, flatDistance())), 0,
                Math.sin(gap) * Math.max(10.0, Math.min(30.0, flatDistance())));
        }
        if (a == Attack.DYSON_SHELL) {
            // Waves change every 40 ticks, clamped to 0 to 2; the radius is clamped to 12 to 38.
            int wave = Math.max(0, Math.min(2, (int) Math.max(0.0, elapsed) / 40));
            double gap = HazardMath.waveAngle(boss.combat().angle(), wave, boss.combat().patternSeed());
            return c.add(Math.cos(gap) * Math.max(12.0, Math.min(38.0, flatDistance())), 0,
                Math.sin(gap) * Math.max(12.0, Math.min(38.0, flatDistance())));
        }
        return null;
    }
    private void walk(net.minecraft.world.phys.Vec3 goal) {
        net.minecraft.world.phys.Vec3 c = boss.arenaAnchor();
        net.minecraft.world.phys.Vec3 side = goal.subtract(c); double d = Math.hypot(side.x, side.z);
        // Pulls goals to within arenaRadius minus 3 of the anchor horizontally: with radius 40, a
        // goal 50 out is scaled by 37/50 to 37 out.
        if (d > boss.arenaRadius() - 3.0) goal = c.add(side.scale((boss.arenaRadius() - 3.0) / d));
        this.getNavigation().moveTo(goal.x, boss.arenaAnchor().y, goal.z, 1.1);
    }
    /**
     * Returns the squared distance from the point to the nearest point of the box, found by
     * clamping each axis; it is 0 when the point is inside.
     */
    private static double distanceToBox(net.minecraft.world.phys.Vec3 point, net.minecraft.world.phys.AABB box) {
        double x = Math.max(box.minX, Math.min(point.x, box.maxX));
        double y = Math.max(box.minY, Math.min(point.y, box.maxY));
        double z = Math.max(box.minZ, Math.min(point.z, box.maxZ));
        return point.distanceToSqr(new net.minecraft.world.phys.Vec3(x, y, z));
    }
}
