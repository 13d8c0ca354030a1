// Stand-in for Minecraft's net.minecraft.world.level.levelgen.WorldGenSettings, written from the mod's callers.
package net.minecraft.world.level.levelgen;

public record WorldGenSettings(WorldOptions options) {
}
