// Stand-in for Forge's net.minecraftforge.event.entity.EntityJoinLevelEvent, written from the mod's callers.
package net.minecraftforge.event.entity;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

/** Forge's name for NeoForge's EntityJoinLevelEvent. */
public class EntityJoinLevelEvent extends net.neoforged.neoforge.event.entity.EntityJoinLevelEvent {
    public EntityJoinLevelEvent(Entity entity, Level level, boolean loadedFromDisk) {
        super(entity, level, loadedFromDisk);
    }
}
