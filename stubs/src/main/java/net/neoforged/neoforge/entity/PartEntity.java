// Stand-in for NeoForge's net.neoforged.neoforge.entity.PartEntity, written from the mod's callers.
package net.neoforged.neoforge.entity;

import net.minecraft.world.entity.Entity;

/** A piece of a multi-part entity: it has its own hitbox but belongs to its parent. */
public abstract class PartEntity<T extends Entity> extends Entity {
    private final T parent;

    public PartEntity(T parent) {
        super(parent.getType(), parent.level());
        this.parent = parent;
    }

    public T getParent() {
        return parent;
    }
}
