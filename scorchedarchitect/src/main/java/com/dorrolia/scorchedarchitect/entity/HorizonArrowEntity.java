package com.dorrolia.scorchedarchitect.entity;

import com.dorrolia.scorchedarchitect.combat.AugmentCombat;
import com.dorrolia.scorchedarchitect.combat.BossDamageItems;
import com.dorrolia.scorchedarchitect.item.AugmentEnchantments;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerEntity;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * A gravity-free arrow that can fly a curved path, carry augment effects and act as a
 * visual-only carrier for client-side particle animations.
 *
 * <p>Bow enchantments are copied onto the arrow when it is fired:
 * <ul>
 *   <li><b>Power</b> raises the base damage.</li>
 *   <li><b>Punch</b> is stored in {@code augmentPunch} and adds knockback in
 *       {@link #doKnockback}.</li>
 *   <li><b>Flame</b> sets the arrow on fire.</li>
 * </ul>
 *
 * {@link #struck} tracks entities already hit so the arrow never hits the same entity twice.
 */
public final class HorizonArrowEntity extends AbstractArrow {
    private static final double BASE_DAMAGE = 2.0;

    private double augmentedBaseDamage = BASE_DAMAGE;
    private Vec3 curveFrom;
    private Vec3 curveTo;
    private Vec3 curveSide;
    private int curveDuration;
    private final Set<UUID> struck = new HashSet<>();
    public boolean expanded;
    public boolean consumedMark;
    public int swordMask;
    public ItemStack swordGear = ItemStack.EMPTY;
    private Vec3 originalOrigin;

    // Synced augment mask and style drive the client-side particle animations.
    private static final EntityDataAccessor<Integer> VIS_MASK = SynchedEntityData.defineId(HorizonArrowEntity.class,
            EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> VIS_STYLE = SynchedEntityData.defineId(HorizonArrowEntity.class,
            EntityDataSerializers.INT);
    // Lifetime in ticks for visual-only arrows.
    private static final EntityDataAccessor<Integer> VIS_LIFE = SynchedEntityData.defineId(HorizonArrowEntity.class,
            EntityDataSerializers.INT);
    // Per-kind intensity read by the visual-only animations.
    private static final EntityDataAccessor<Float> VIS_SIZE = SynchedEntityData.defineId(HorizonArrowEntity.class,
            EntityDataSerializers.FLOAT);

    private int augmentMask;
    private int augmentStyle;
    private double augmentShare = 1.0;
    private AugmentCombat.Volley volley = new AugmentCombat.Volley(1.0);
    private LivingEntity augmentTarget;
    private Vec3 impactDirection;
    private int augmentPunch;

    public HorizonArrowEntity(EntityType<? extends HorizonArrowEntity> type, Level level) {
        super(type, level);
        // 4.0 equals the damage applyBowEnchantments sets when the bow has no Power.
        setBaseDamage(4.0);
        setNoGravity(true);
        this.pickup = Pickup.DISALLOWED;
        setCritArrow(false);
    }

    public double getBaseDamage() {
        return augmentedBaseDamage;
    }

    @Override
    public void setBaseDamage(double baseDamage) {
        super.setBaseDamage(baseDamage);
        // Keeps the local copy in step so getBaseDamage returns the last value set.
        augmentedBaseDamage = baseDamage;
    }

    public boolean struck(UUID entity) {
        return struck.contains(entity);
    }

    public void remember(UUID entity) {
        struck.add(entity);
    }

    /** Fly from {@code from} to {@code to} over {@code ticks}, bowed sideways by {@code side}.
     *  Recomputed from tickCount each tick. */
    public void curve(Vec3 from, Vec3 to, Vec3 side, int ticks) {
        curveFrom = from;
        curveTo = to;
        curveSide = side;
        curveDuration = ticks;
    }

    /** Abort an in-flight curve. */
    public void clearCurve() {
        curveFrom = null;
        curveTo = null;
        curveSide = null;
        curveDuration = 0;
    }

    public boolean curved() {
        // tickCount counts from spawn, not from the curve() call. A curve set later starts partway
        // along, and it ends by itself once tickCount passes curveDuration.
        return curveFrom != null && tickCount <= curveDuration;
    }

    /** Where the curve wants the arrow next — null when straight. */
    public Vec3 curveNext() {
        if (!curved()) {
            return null;
        }
        // t is the fraction of the curve reached on the next tick, capped at 1. With curveDuration
        // 10 and tickCount 4, t = 0.5: halfway from curveFrom to curveTo plus the full side
        // offset. The division is in double, so a zero duration gives t = 1 instead of failing.
        double t = Math.min(1.0, (tickCount + 1.0) / curveDuration);
        Vec3 flat = curveFrom.lerp(curveTo, t);
        // sin(t·π) is 0 at both ends and 1 at t = 0.5, so the bow leaves and rejoins the straight
        // line and bulges most at mid-flight.
        return flat.add(curveSide.scale(Math.sin(t * Math.PI)));
    }

    public void origin(Vec3 origin) {
        originalOrigin = origin;
    }

    /** Adds the crescent flag to the augment mask and syncs it. */
    public void expandCrescent() {
        // Bit 0x200 marks the crescent; an existing non-zero style is kept.
        augmentMask |= 0x200;
        entityData.set(VIS_MASK, augmentMask);
        if (augmentStyle == 0) {
            // Arrows without a style get the crescent style.
            augmentStyle = 3;
            entityData.set(VIS_STYLE, 3);
        }
    }

    /** Styles of 100 and above mark a visual-only arrow. */
    public boolean visualOnly() {
        return augmentStyle() >= 100;
    }

    /** Lifetime cap (ticks) for visual-only arrows. */
    public int visualLife() {
        return entityData.get(VIS_LIFE);
    }

    /** Per-kind intensity for the visual-only animations. */
    public float visualSize() {
        return entityData.get(VIS_SIZE);
    }

    /** Turn this arrow into a stationary visual-only arrow with a clamped lifetime and size. */
    public void visual(int kind, int mask, int life, float size) {
        this.augmentMask = mask;
        this.augmentStyle = kind;
        entityData.set(VIS_MASK, mask);
        entityData.set(VIS_STYLE, kind);
        // Lifetime is clamped to 1..80 ticks, or 1..400 for kind 114, and size to 0.1..6. For
        // example, life 500 with kind 114 becomes 400, and life 0 becomes 1.
        entityData.set(VIS_LIFE, Math.max(1, Math.min(kind == 114 ? 400 : 80, life)));
        entityData.set(VIS_SIZE, Math.max(0.1f, Math.min(6f, size)));
        setDeltaMovement(Vec3.ZERO);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(VIS_MASK, 0);
        builder.define(VIS_STYLE, 0);
        builder.define(VIS_LIFE, 20);
        builder.define(VIS_SIZE, 1.0f);
    }

    /** Bind the shared volley and augments at fire time, and mirror them into the synced
     *  visual fields. */
    public void augment(int mask, double share, AugmentCombat.Volley volley, LivingEntity target, int style) {
        this.augmentMask = mask;
        this.augmentShare = share;
        this.volley = volley;
        this.augmentTarget = target;
        this.augmentStyle = style;
        entityData.set(VIS_MASK, mask);
        entityData.set(VIS_STYLE, style);
    }

    /**
     * Returns the synced value, so it also holds on the client, where augment() is never called.
     */
    public int augmentMask() {
        return entityData.get(VIS_MASK);
    }

    public int augmentStyle() {
        return entityData.get(VIS_STYLE);
    }

    public double augmentShare() {
        return augmentShare;
    }

    public LivingEntity augmentTarget() {
        return augmentTarget;
    }

    /** The volley's remaining allowance against the given boss for this arrow's share. */
    public double architectAllowance(UUID link) {
        return volley.allow(link, augmentShare);
    }

    /** Records this arrow's share as accepted against the given boss. */
    public void architectAccepted(UUID link) {
        volley.accept(link, augmentShare);
    }

    @Override
    public byte getPierceLevel() {
        // Pierce level 3 applies only while bit 2 is set and the arrow is in flight; once embedded
        // it falls back to the vanilla level.
        return (augmentMask & 2) != 0 && !isInGround() ? (byte) 3 : super.getPierceLevel();
    }

    @Override
    protected boolean canHitEntity(Entity target) {
        if (visualOnly() || struck(target.getUUID())) {
            return false;
        }
        // Augmented arrows never hit players or the owner's allies.
        if (augmentMask != 0 && (target instanceof Player || (getOwner() != null && getOwner().isAlliedTo(target)))) {
            return false;
        }
        return super.canHitEntity(target);
    }

    /** Starts the volley's bookkeeping for a hit; -1 when the owner is not a server player. */
    public int beginVolleyHit(LivingEntity target) {
        // The -1 result pairs with finishVolleyHit doing nothing for the same owner.
        return getOwner() instanceof ServerPlayer player
                ? volley.begin(player, target) : -1;
    }

    /** Ends the volley's bookkeeping for a hit — see {@link #beginVolleyHit}. */
    public void finishVolleyHit(LivingEntity target, float healthBefore, int witnessBefore) {
        if (getOwner() instanceof ServerPlayer player) {
            volley.finish(player, target, healthBefore, witnessBefore);
        }
    }

    @Override
    protected void onHitEntity(EntityHitResult hit) {
        if (struck(hit.getEntity().getUUID())) {
            return; // already hit by this arrow
        }
        // The UUID is recorded before damage, so pierce steps later in this flight are rejected by
        // canHitEntity.
        remember(hit.getEntity().getUUID());
        double before = getBaseDamage();
        LivingEntity living = hit.getEntity() instanceof LivingEntity l ? l : null;
        float healthBefore = living == null ? 0f : living.getHealth();
        // -1 marks no volley bookkeeping: the target is not living or the owner is not a server
        // player.
        int witnessBefore = living == null ? -1 : beginVolleyHit(living);
        // The marked multiplier applies to this hit only. With base 4.0 and multiplier 1.5 the hit
        // uses 6.0, and the finally block restores 4.0 even if the hit throws.
        setBaseDamage(before * AugmentCombat.markedMultiplier(this, hit.getEntity()));
        try {
            super.onHitEntity(hit);
        } finally {
            setBaseDamage(before);
            if (living != null) {
                finishVolleyHit(living, healthBefore, witnessBefore);
            }
        }
        // Runs after damage and restore, outside the try, so an exception in the hit skips the
        // impact.
        AugmentCombat.impact(this, hit.getLocation(), hit.getEntity());
    }

    public boolean embedded() {
        return isInGround();
    }

    /** The direction the arrow points: the stored impact direction once embedded, otherwise
     *  the velocity, falling back to the look rotation when the arrow is not moving. */
    public Vec3 visualDirection() {
        if (embedded() && impactDirection != null) {
            return impactDirection;
        }
        Vec3 velocity = getDeltaMovement();
        if (velocity.lengthSqr() > 1.0E-8) {
            return velocity;
        }
        double yaw = Math.toRadians(getYRot());
        double pitch = Math.toRadians(getXRot());
        // This matches the convention written back by onHitBlock (yaw = atan2(x, z), pitch =
        // atan2(y, horizontal)), so the conversion round-trips.
        return new Vec3(Math.sin(yaw) * Math.cos(pitch), Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch));
    }

    @Override
    protected void onHitBlock(BlockHitResult hit) {
        // The direction is captured before the superclass handles the hit, so it reflects the
        // flight rather than the state after sticking.
        Vec3 travel = visualDirection();
        super.onHitBlock(hit);
        impactDirection = travel.normalize();
        setYRot((float) Math.toDegrees(Math.atan2(travel.x, travel.z)));
        setXRot((float) Math.toDegrees(Math.atan2(travel.y, Math.hypot(travel.x, travel.z))));
        // Setting the previous rotation equal to the new one gives no interpolation from the old
        // angle.
        this.yRotO = getYRot();
        this.xRotO = getXRot();
        AugmentCombat.impact(this, hit.getLocation(), null);
    }

    /** Transfer the bow's Power, Punch and Flame enchantments onto this arrow at fire time. */
    public void applyBowEnchantments(ItemStack bow) {
        BossDamageItems.record(this, bow);
        int power = AugmentEnchantments.vanillaLevel(bow, "power");
        // Power adds 0.5 × (level + 1): no Power gives 4.0, Power 1 gives 5.0, Power 5 gives 7.0.
        setBaseDamage(4.0 + (power > 0 ? 0.5 * (power + 1) : 0.0));
        this.augmentPunch = AugmentEnchantments.vanillaLevel(bow, "punch");
        if (AugmentEnchantments.vanillaLevel(bow, "flame") > 0) {
            // 100 seconds of burning at 20 ticks per second.
            this.setRemainingFireTicks(20 * 100);
        }
    }

    @Override
    protected void doKnockback(LivingEntity target, DamageSource source) {
        // Vanilla knockback first, then the extra Punch push.
        super.doKnockback(target, source);
        if (augmentPunch <= 0) {
            return;
        }
        // Clamped at 0 so resistance above 1 yields no push instead of a pull toward the shooter.
        double resistance = Math.max(0.0, 1.0 - target.getAttributeValue(
                Attributes.KNOCKBACK_RESISTANCE));
        Vec3 horizontal = getDeltaMovement().multiply(1.0, 0.0, 1.0);
        // Punch 2 against zero resistance adds 1.2 of horizontal velocity along the arrow's
        // horizontal travel.
        Vec3 direction = horizontal.normalize().scale(0.6 * augmentPunch * resistance);
        // Skips the push when there is no horizontal motion to take a direction from.
        if (direction.lengthSqr() > 0.0) {
            target.push(direction.x, 0.1, direction.z);
        }
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        // -1 is non-zero, so the load check below discards visual-only arrows as well as augmented
        // ones.
        output.putInt("AugmentMask", visualOnly() ? -1 : augmentMask); // -1 marks a visual-only arrow
        output.putInt("AugmentPunch", augmentPunch);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        // Only the local field is restored; a missing key falls back to BASE_DAMAGE, 2.0.
        augmentedBaseDamage = input.getDoubleOr("damage", BASE_DAMAGE);
        augmentPunch = input.getIntOr("AugmentPunch", 0);
        // Augmented and visual-only arrows are not resumed after loading.
        if (input.getIntOr("AugmentMask", 0) != 0) {
            discard();
        }
    }

    protected ItemStack getDefaultPickupItem() {
        return new ItemStack(Items.ARROW);
    }

    protected ItemStack getPickupItem() {
        return ItemStack.EMPTY; // never a recoverable arrow item
    }

    @Override
    public void tick() {
        // Only baseTick runs, so there is no movement or collision, and the arrow is discarded
        // once its clamped lifetime is reached.
        if (visualOnly()) {
            // Visual-only arrows skip the flight physics and expire after their lifetime.
            baseTick();
            if (tickCount >= visualLife()) {
                discard();
            }
            return;
        }
        // Augment steering runs before the physics step.
        if (!embedded()) {
            impactDirection = null;
            AugmentCombat.arrowTick(this);
        }
        Vec3 velocityBefore = getDeltaMovement();
        super.tick();
        // Keep the pre-tick velocity unless the physics step reversed or stopped it.
        if (!isInGround() && isAlive() && velocityBefore.dot(getDeltaMovement()) > 0) {
            setDeltaMovement(velocityBefore);
        }
        // Lifetime cap: missed arrows must not accumulate forever.
        if (tickCount > 100 || (embedded() && tickCount > 24)) {
            // An embedded arrow gets the shorter fuse.
            if (!level().isClientSide()) {
                discard();
            }
        }
        // Sparks appear every fourth tick after the second, and only beyond 3 blocks (9 is 3
        // squared) from the owner, or when there is no owner.
        if (level().isClientSide() && tickCount > 2 && tickCount % 4 == 0) {
            boolean awayFromOwner = getOwner() == null || distanceToSqr(getOwner()) > 9.0;
            if (awayFromOwner) {
                level().addParticle(ParticleTypes.ELECTRIC_SPARK, getX(), getY(), getZ(), 0.0, 0.0, 0.0);
            }
        }
    }

    @Override
    public Packet<ClientGamePacketListener> getAddEntityPacket(ServerEntity serverEntity) {
        return super.getAddEntityPacket(serverEntity);
    }
}
