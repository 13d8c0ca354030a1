// Stand-in for Minecraft's net.minecraft.world.entity.projectile.arrow.AbstractArrow, written from the mod's callers.
package net.minecraft.world.entity.projectile.arrow;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** An arrow: flies with gravity, hurts what it hits by its speed times its base damage, sticks in blocks. */
public abstract class AbstractArrow extends Projectile {
    public enum Pickup { DISALLOWED, ALLOWED, CREATIVE_ONLY }

    public Pickup pickup = Pickup.DISALLOWED;
    private double baseDamage = 2.0;
    private boolean inGround;
    private boolean critArrow;
    private byte pierceLevel;
    protected int inGroundTime;
    private ItemStack pickupItemStack = ItemStack.EMPTY;

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, Level level) { super(type, level); }

    public double getBaseDamage() { return baseDamage; }
    public void setBaseDamage(double baseDamage) { this.baseDamage = baseDamage; }
    public boolean isInGround() { return inGround; }
    protected void setInGround(boolean inGround) { this.inGround = inGround; }
    public boolean isCritArrow() { return critArrow; }
    public void setCritArrow(boolean crit) { critArrow = crit; }
    public byte getPierceLevel() { return pierceLevel; }
    public void setPierceLevel(byte level) { pierceLevel = level; }
    protected ItemStack getDefaultPickupItem() { return new ItemStack(Items.ARROW); }
    protected ItemStack getPickupItem() { return pickupItemStack.isEmpty() ? getDefaultPickupItem() : pickupItemStack.copy(); }
    public ItemStack getPickupItemStackOrigin() { return pickupItemStack; }
    /**
     * Always empty here; in the game it returns the weapon the arrow was fired from.
     */
    public ItemStack getWeaponItem() { return ItemStack.EMPTY; }
    @Override protected double getDefaultGravity() { return 0.05; }

    @Override
    public void tick() {
        super.tick();
        // A stuck arrow here only counts its ground time and is never despawned, while the game
        // removes it after 1200 ticks in the ground.
        if (inGround) { inGroundTime++; return; }
        Vec3 from = position();
        Vec3 motion = getDeltaMovement();
        Vec3 to = from.add(motion);
        HitResult hit = level().clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        if (hit.getType() != HitResult.Type.MISS) to = hit.getLocation();
        EntityHitResult entityHit = ProjectileUtil.getEntityHitResult(level(), this, from, to,
            getBoundingBox().expandTowards(motion).inflate(1.0), this::canHitEntity);
        if (entityHit != null) hit = entityHit;
        if (hit.getType() != HitResult.Type.MISS && !isRemoved()) onHit(hit);
        if (isRemoved() || inGround) return;
        setPos(getX() + motion.x, getY() + motion.y, getZ() + motion.z);
        setDeltaMovement(motion.scale(0.99).add(0, -getGravity(), 0));
    }

    @Override
    protected void onHitEntity(EntityHitResult hit) {
        Entity target = hit.getEntity();
        float speed = (float) getDeltaMovement().length();
        int damage = (int) Math.ceil(Math.max(speed * baseDamage, 0.0));
        if (critArrow) damage += random.nextInt(damage / 2 + 2);
        Entity owner = getOwner();
        DamageSource source = damageSources().arrow(this, owner != null ? owner : this);
        // A burning arrow sets what it hits alight for 5 seconds; a hit that doesn't land leaves its fire as it was.
        int fireTicks = target.getRemainingFireTicks();
        if (isOnFire()) target.igniteForSeconds(5.0F);
        if (level() instanceof ServerLevel && target.hurt(source, damage)) {
            if (target instanceof LivingEntity living) doKnockback(living, source);
            // A piercing arrow is never used up here and keeps no record of what it already hit,
            // so it can hit the same entity again on later ticks; the game counts pierced entities
            // against the level and skips repeats.
            if (pierceLevel <= 0) discard();
        } else {
            target.setRemainingFireTicks(fireTicks);
            setDeltaMovement(getDeltaMovement().scale(-0.1));
        }
    }

    /**
     * No knockback in this stub; the game pushes the target by the knockback the weapon's
     * enchantments give.
     */
    protected void doKnockback(LivingEntity target, DamageSource source) {}

    @Override
    protected void onHitBlock(BlockHitResult hit) {
        Vec3 at = hit.getLocation();
        setPos(at.x, at.y, at.z);
        setDeltaMovement(Vec3.ZERO);
        inGround = true;
        critArrow = false;
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        output.putDouble("damage", baseDamage);
        output.putBoolean("inGround", inGround);
        output.putBoolean("crit", critArrow);
        output.putByte("PierceLevel", pierceLevel);
        output.putInt("pickup", pickup.ordinal());
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        baseDamage = input.getDoubleOr("damage", 2.0);
        inGround = input.getBooleanOr("inGround", false);
        critArrow = input.getBooleanOr("crit", false);
        pierceLevel = input.getByteOr("PierceLevel", (byte) 0);
        pickup = Pickup.values()[Math.max(0, Math.min(2, input.getIntOr("pickup", 0)))];
    }

    public double m_36789_() { return getBaseDamage(); }
    public void m_36790_(boolean crit) { setCritArrow(crit); }
}
