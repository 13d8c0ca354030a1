// Stand-in for Forge's net.minecraftforge.event.entity.living.LivingEvent, written from the mod's callers.
package net.minecraftforge.event.entity.living;

import net.minecraft.world.entity.LivingEntity;

/** Forge's living-entity events; the tick ones are named by the other mods the mod hooks into. */
public abstract class LivingEvent extends net.neoforged.neoforge.event.entity.living.LivingEvent {
    protected LivingEvent(LivingEntity entity) {
        super(entity);
    }

    public LivingEntity getEntityLiving() {
        return getEntity();
    }

    /** Posted each tick of a living entity (Forge 1.19+ name). */
    public static class LivingTickEvent extends LivingEvent {
        public LivingTickEvent(LivingEntity entity) {
            super(entity);
        }
    }

    /** Posted each tick of a living entity (Forge 1.18 name). */
    public static class LivingUpdateEvent extends LivingEvent {
        public LivingUpdateEvent(LivingEntity entity) {
            super(entity);
        }
    }
}
