// Stand-in for Forge's net.minecraftforge.event.entity.living.ShieldBlockEvent, written from the mod's callers.
package net.minecraftforge.event.entity.living;

import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.common.damagesource.DamageContainer;
import net.neoforged.neoforge.event.entity.living.LivingShieldBlockEvent;

/** A raised shield blocking a hit; cancelling it stops the block. */
public class ShieldBlockEvent extends LivingShieldBlockEvent {
    public ShieldBlockEvent(LivingEntity blocker, DamageContainer container, boolean blocked) {
        super(blocker, container, blocked);
    }
}
