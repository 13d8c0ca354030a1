// Stand-in for Minecraft's net.minecraft.world.entity.projectile.Arrow, written from the mod's callers.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.Level;

/** A plain arrow. */
public class Arrow extends AbstractArrow {
    public static final EntityType<Arrow> TYPE = EntityType.Builder.<Arrow>of(Arrow::new, MobCategory.MISC).sized(0.5F, 0.5F).build(null);

    public Arrow(EntityType<? extends Arrow> type, Level level) { super(type, level); }
    public Arrow(Level level, double x, double y, double z) { this(TYPE, level); setPos(x, y, z); }
    /** Shot by the shooter: starts at its eyes, owned by it. */
    public Arrow(Level level, net.minecraft.world.entity.LivingEntity shooter) { this(level, shooter.getX(), shooter.getEyeY() - 0.1, shooter.getZ()); setOwner(shooter); }
}
