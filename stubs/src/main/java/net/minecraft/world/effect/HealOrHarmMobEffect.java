// Stand-in for Minecraft's net.minecraft.world.effect.HealOrHarmMobEffect, written from the mod's callers.
package net.minecraft.world.effect;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/** Instant health (heals 4 << amplifier) or instant damage (magic hit of 6 << amplifier), scaled when splashed. */
class HealOrHarmMobEffect extends MobEffect {
    private final boolean isHarm;

    HealOrHarmMobEffect(MobEffectCategory category, int color, boolean isHarm) {
        super(category, color);
        this.isHarm = isHarm;
    }

    @Override public boolean isInstantenous() { return true; }
    @Override public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) { return duration >= 1; }

    @Override
    public boolean applyEffectTick(ServerLevel level, LivingEntity entity, int amplifier) {
        // The game swaps healing and harming for entities whose heal and harm are inverted, such
        // as undead mobs, but this stub ignores that.
        if (!isHarm) entity.heal(Math.max(4 << amplifier, 0));
        else entity.hurtServer(level, entity.damageSources().magic(), 6 << amplifier);
        return true;
    }

    @Override
    public void applyInstantaneousEffect(ServerLevel level, Entity source, Entity indirect, LivingEntity entity, int amplifier, double health) {
        if (!isHarm) entity.heal((int) (health * (4 << amplifier) + 0.5));
        else if (source == null) entity.hurtServer(level, entity.damageSources().magic(), (int) (health * (6 << amplifier) + 0.5));
        else entity.hurtServer(level, entity.damageSources().indirectMagic(source, indirect), (int) (health * (6 << amplifier) + 0.5));
    }
}
