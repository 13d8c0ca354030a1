// Stand-in for Minecraft's net.minecraft.advancements.Advancement, written from the mod's callers.
package net.minecraft.advancements;

import java.util.List;

import net.minecraft.network.chat.Component;

/** An advancement: the criteria a player must meet, and its display title (null: no display, nothing announced). */
public record Advancement(List<String> criteria, Component title) {
}
