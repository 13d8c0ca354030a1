// Stand-in for Minecraft's net.minecraft.world.attribute.EnvironmentAttribute, written from the mod's callers.
package net.minecraft.world.attribute;

public record EnvironmentAttribute<T>(String name, T defaultValue) {
}
