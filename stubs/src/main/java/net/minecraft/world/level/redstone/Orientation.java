// Stand-in for Minecraft's net.minecraft.world.level.redstone.Orientation, written from the mod's callers.
package net.minecraft.world.level.redstone;

import net.minecraft.core.Direction;

/** Which way a redstone update travels (front and up). */
public record Orientation(Direction front, Direction up) {
}
