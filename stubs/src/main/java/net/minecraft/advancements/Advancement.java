// Stand-in for Minecraft's net.minecraft.advancements.Advancement, written from the mod's callers.
package net.minecraft.advancements;

import java.util.List;

/** An advancement: the criteria a player must meet. */
public record Advancement(List<String> criteria) {
}
