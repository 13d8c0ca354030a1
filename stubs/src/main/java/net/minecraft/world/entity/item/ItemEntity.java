// Stand-in for Minecraft's net.minecraft.world.entity.item.ItemEntity, written from the mod's callers.
package net.minecraft.world.entity.item;

import java.util.UUID;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

/** An item stack lying in the level; it ages, can be picked up after a delay and despawns. */
public class ItemEntity extends Entity {
    private static final EntityType<ItemEntity> TYPE = net.minecraft.world.entity.EntityTypes.ITEM;
    private static final int LIFETIME = 6000;
    private static final int INFINITE = Short.MAX_VALUE;

    private ItemStack item = ItemStack.EMPTY;
    private int age;
    private int pickupDelay;
    private int lifespan = LIFETIME;
    private UUID target;
    private UUID thrower;

    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) { super(type, level); }
    public ItemEntity(Level level, double x, double y, double z, ItemStack stack) {
        this(TYPE, level);
        setPos(x, y, z);
        setItem(stack);
    }
    public ItemEntity(Level level, double x, double y, double z, ItemStack stack, double dx, double dy, double dz) {
        this(level, x, y, z, stack);
        setDeltaMovement(dx, dy, dz);
    }

    public ItemStack getItem() { return item; }
    public void setItem(ItemStack stack) { item = stack; }
    public int getAge() { return age; }
    public UUID getTarget() { return target; }
    public void setTarget(UUID target) { this.target = target; }
    public void setThrower(Entity thrower) { this.thrower = thrower == null ? null : thrower.getUUID(); }
    public boolean hasPickUpDelay() { return pickupDelay > 0; }
    public void setDefaultPickUpDelay() { pickupDelay = 10; }
    public void setNoPickUpDelay() { pickupDelay = 0; }
    public void setNeverPickUp() { pickupDelay = INFINITE; }
    public void setPickUpDelay(int ticks) { pickupDelay = ticks; }
    public void setUnlimitedLifetime() { age = Short.MIN_VALUE; }
    public void setExtendedLifetime() { age = -6000; }
    public int lifespan() { return lifespan; }

    @Override
    public void tick() {
        super.tick();
        if (item.isEmpty()) { discard(); return; }
        if (pickupDelay > 0 && pickupDelay != INFINITE) pickupDelay--;
        // Unlike Minecraft, items here neither merge with nearby matching items nor float in
        // fluids.
        checkSupport();
        Vec3 m = getDeltaMovement();
        if (!isNoGravity() && !onGround()) m = m.add(0, -0.04, 0);
        if (m.lengthSqr() > 1.0E-7) move(net.minecraft.world.entity.MoverType.SELF, m);
        if (verticalCollision) m = new Vec3(m.x * 0.5, 0, m.z * 0.5);
        setDeltaMovement(m.scale(onGround() ? 0.6 : 0.98));
        if (age != Short.MIN_VALUE) age++;
        if (!level().isClientSide() && age >= lifespan) discard();
    }

    /** A player touching the item takes as much as fits when the delay is over. */
    public void playerTouch(Player player) {
        if (level().isClientSide() || hasPickUpDelay() || target != null && !target.equals(player.getUUID())) return;
        int before = item.getCount();
        if (player.getInventory().add(item) && item.isEmpty()) discard();
        else if (item.getCount() != before) setItem(item);
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        // Thrower and target are not saved, so they are lost on reload; Minecraft also saves
        // Health, Thrower and Owner.
        output.putInt("Age", age);
        output.putInt("PickupDelay", pickupDelay);
        if (!item.isEmpty()) output.store("Item", ItemStack.CODEC, item);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        age = input.getIntOr("Age", 0);
        pickupDelay = input.getIntOr("PickupDelay", 0);
        item = input.read("Item", ItemStack.CODEC).orElse(ItemStack.EMPTY);
        if (item.isEmpty()) discard();
    }

    public ItemStack m_32055_() { return getItem(); }
    public void m_32045_(ItemStack stack) { setItem(stack); }
    public boolean m_32063_() { return hasPickUpDelay(); }
    public void m_32010_(int ticks) { setPickUpDelay(ticks); }
    public void m_32060_() { setDefaultPickUpDelay(); }
    public void m_32062_() { setNeverPickUp(); }
    public void m_149678_() { setUnlimitedLifetime(); }
    public void m_266426_(UUID target) { setTarget(target); }
}
