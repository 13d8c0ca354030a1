// Stand-in for Minecraft's net.minecraft.stats.Stat, written from the mod's callers.
package net.minecraft.stats;

/** One counted statistic: a type and the thing it counts. */
public record Stat<T>(StatType<T> type, T value) {
}
