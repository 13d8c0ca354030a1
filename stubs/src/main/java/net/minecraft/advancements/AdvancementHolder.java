// Stand-in for Minecraft's net.minecraft.advancements.AdvancementHolder, written from the mod's callers.
package net.minecraft.advancements;

import net.minecraft.resources.Identifier;

/** An advancement known by its id. */
public record AdvancementHolder(Identifier id, Advancement value) {
    @Override public String toString() { return id.toString(); }
}
