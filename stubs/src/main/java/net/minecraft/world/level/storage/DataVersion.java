// Stand-in for Minecraft's net.minecraft.world.level.storage.DataVersion, written from the mod's callers.
package net.minecraft.world.level.storage;

public record DataVersion(int version, String series) {
}
