// Stand-in for Forge's net.minecraftforge.event.entity.living.LivingDeathEvent, written from the mod's callers.
package net.minecraftforge.event.entity.living;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

/** Forge's name for NeoForge's LivingDeathEvent. */
public class LivingDeathEvent extends net.neoforged.neoforge.event.entity.living.LivingDeathEvent {
    public LivingDeathEvent(LivingEntity entity, DamageSource source) {
        super(entity, source);
    }
}
