// Stand-in for Forge's net.minecraftforge.event.entity.living.LivingEntityUseItemEvent, written from the mod's callers.
package net.minecraftforge.event.entity.living;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

/** Forge's names for NeoForge's item-use events. */
public final class LivingEntityUseItemEvent {
    /**
     * In Forge the outer class is an abstract living event that the four phases extend, but here
     * it only holds them and is not an event.
     */
    private LivingEntityUseItemEvent() {
    }

    public static class Start extends net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent.Start {
        public Start(LivingEntity entity, ItemStack item, int duration) {
            super(entity, item, duration);
        }
    }

    public static class Tick extends net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent.Tick {
        public Tick(LivingEntity entity, ItemStack item, int duration) {
            super(entity, item, duration);
        }
    }

    public static class Stop extends net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent.Stop {
        public Stop(LivingEntity entity, ItemStack item, int duration) {
            super(entity, item, duration);
        }
    }

    public static class Finish extends net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent.Finish {
        public Finish(LivingEntity entity, ItemStack item, int duration) {
            super(entity, item, duration);
        }
    }
}
