// Stand-in for Minecraft's net.minecraft.world.phys.shapes.CollisionContext, written from the mod's callers.
package net.minecraft.world.phys.shapes;

import net.minecraft.world.entity.Entity;

public interface CollisionContext {
    static CollisionContext empty() { return EntityCollisionContext.EMPTY; }
    static CollisionContext of(Entity entity) { return entity == null ? empty() : new EntityCollisionContext(entity); }

    default boolean isDescending() { return false; }
}
