// Stand-in for Minecraft's net.minecraft.server.level.ServerEntity, written from the mod's callers.
package net.minecraft.server.level;

import net.minecraft.world.entity.Entity;

/** The server's tracking entry for one entity, given to it when its spawn packet is made. */
public class ServerEntity {
    private final ServerLevel level;
    private final Entity entity;

    public ServerEntity(ServerLevel level, Entity entity) { this.level = level; this.entity = entity; }

    public ServerLevel level() { return level; }
    public Entity entity() { return entity; }
}
