// Stand-in for Minecraft's net.minecraft.world.entity.EntitySpawnRequest, written from the mod's callers.
package net.minecraft.world.entity;

/** Why an entity loaded from data is being made, and whether it should snap to the ground. */
public record EntitySpawnRequest(EntitySpawnReason reason, boolean snapToGround) {
}
