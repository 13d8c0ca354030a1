// Stand-in for Minecraft's net.minecraft.world.entity.TamableAnimal, written from the mod's callers.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

/** An animal a player can tame. */
public abstract class TamableAnimal extends PathfinderMob {
    protected TamableAnimal(EntityType<? extends TamableAnimal> type, Level level) { super(type, level); }
    private java.util.UUID owner;
    public boolean isTame() { return owner != null; }
    public void setOwner(net.minecraft.world.entity.LivingEntity owner) { this.owner = owner == null ? null : owner.getUUID(); }
    public boolean isOwnedBy(LivingEntity entity) { return owner != null && owner.equals(entity.getUUID()); }
}
