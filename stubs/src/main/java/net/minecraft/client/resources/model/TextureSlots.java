// Stand-in for Minecraft's net.minecraft.client.resources.model.TextureSlots, written from the mod's callers.
package net.minecraft.client.resources.model;

import java.util.Map;
import net.minecraft.resources.Identifier;

/** A model's textures by slot name. */
public record TextureSlots(Map<String, Material> slots) {
    public static final TextureSlots EMPTY = new TextureSlots(Map.of());

    public Material getMaterial(String name) { return slots.get(name); }
}
