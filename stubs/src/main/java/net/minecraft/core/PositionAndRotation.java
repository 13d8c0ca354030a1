// Stand-in for Minecraft's net.minecraft.core.PositionAndRotation, written from the mod's callers.
package net.minecraft.core;

import net.minecraft.world.phys.Vec3;

public record PositionAndRotation(Vec3 position, Vec3 deltaMovement, float yRot, float xRot) {
}
