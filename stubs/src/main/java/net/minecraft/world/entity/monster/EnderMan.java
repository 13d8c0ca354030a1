// Stand-in for Minecraft's net.minecraft.world.entity.monster.EnderMan, written from the mod's callers.
package net.minecraft.world.entity.monster;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;

public class EnderMan extends Monster {
    public EnderMan(EntityType<? extends EnderMan> type, Level level) { super(type, level); }

    /** Projectiles never hit an enderman: it teleports away from them instead. */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (!source.is(DamageTypeTags.IS_PROJECTILE)) return super.hurt(source, amount);
        if (!level().isClientSide()) teleport();
        return false;
    }

    /** To a random spot on the ground up to 32 blocks away, with the teleport sound where it stood. */
    protected boolean teleport() {
        double x = getX() + (getRandom().nextDouble() - 0.5) * 64.0, z = getZ() + (getRandom().nextDouble() - 0.5) * 64.0;
        int y = level().getHeight(Heightmap.Types.MOTION_BLOCKING, (int) Math.floor(x), (int) Math.floor(z));
        level().playSound(null, getX(), getY(), getZ(), SoundEvents.ENDERMAN_TELEPORT, getSoundSource(), 1.0F, 1.0F);
        teleportTo(x, y, z);
        return true;
    }
}
