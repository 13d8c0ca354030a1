// Stand-in for Minecraft's net.minecraft.world.entity.ContainerUser, written from the mod's callers.
package net.minecraft.world.entity;

/** Someone who opens a container. */
public interface ContainerUser {
    default boolean hasContainerOpen(Object container, net.minecraft.core.BlockPos pos) { return false; }
    default double getContainerInteractionRange() { return 4.0; }
    default LivingEntity getLivingEntity() { return (LivingEntity) this; }
}
