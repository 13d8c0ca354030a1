// Stand-in for Forge's net.minecraftforge.event.entity.EntityTravelToDimensionEvent, written from the mod's callers.
package net.minecraftforge.event.entity;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

/** Forge's name for NeoForge's EntityTravelToDimensionEvent. */
public class EntityTravelToDimensionEvent extends net.neoforged.neoforge.event.entity.EntityTravelToDimensionEvent {
    public EntityTravelToDimensionEvent(Entity entity, ResourceKey<Level> dimension) {
        super(entity, dimension);
    }
}
