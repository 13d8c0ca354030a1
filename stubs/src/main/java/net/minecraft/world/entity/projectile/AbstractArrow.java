// Stand-in for Minecraft's net.minecraft.world.entity.projectile.AbstractArrow, written from the mod's callers.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/** The arrow base class under its older package name. */
public abstract class AbstractArrow extends net.minecraft.world.entity.projectile.arrow.AbstractArrow {
    protected AbstractArrow(EntityType<? extends AbstractArrow> type, Level level) { super(type, level); }
}
