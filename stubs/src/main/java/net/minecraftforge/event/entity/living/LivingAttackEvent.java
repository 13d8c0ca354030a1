// Stand-in for Forge's net.minecraftforge.event.entity.living.LivingAttackEvent, written from the mod's callers.
package net.minecraftforge.event.entity.living;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.common.damagesource.DamageContainer;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

/** An incoming attack, before any reduction; NeoForge calls it LivingIncomingDamageEvent. */
public class LivingAttackEvent extends LivingIncomingDamageEvent {
    public LivingAttackEvent(LivingEntity entity, DamageSource source, float amount) {
        super(entity, new DamageContainer(source, amount));
    }

    public LivingEntity getEntityLiving() {
        return getEntity();
    }
}
