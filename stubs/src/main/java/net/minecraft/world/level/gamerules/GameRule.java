// Stand-in for Minecraft's net.minecraft.world.level.gamerules.GameRule, written from the mod's callers.
package net.minecraft.world.level.gamerules;

public record GameRule<T>(String id, T defaultValue) {
}
