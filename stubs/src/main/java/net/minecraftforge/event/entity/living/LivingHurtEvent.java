// Stand-in for Forge's net.minecraftforge.event.entity.living.LivingHurtEvent, written from the mod's callers.
package net.minecraftforge.event.entity.living;

import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.common.damagesource.DamageContainer;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

/** Damage about to be applied; shares the damage container of the NeoForge event it stands for. */
public class LivingHurtEvent extends LivingIncomingDamageEvent {
    public LivingHurtEvent(LivingEntity entity, DamageContainer container) {
        super(entity, container);
    }

    public LivingEntity getEntityLiving() {
        return getEntity();
    }
}
