// Stand-in for Minecraft's net.minecraft.world.phys.shapes.EntityCollisionContext, written from the mod's callers.
package net.minecraft.world.phys.shapes;

import net.minecraft.world.entity.Entity;

public class EntityCollisionContext implements CollisionContext {
    static final EntityCollisionContext EMPTY = new EntityCollisionContext(null);
    private final Entity entity;

    /**
     * Stores only the entity, while Minecraft's context also records whether the entity is
     * descending, which its isDescending reports.
     */
    public EntityCollisionContext(Entity entity) { this.entity = entity; }

    public Entity getEntity() { return entity; }
}
