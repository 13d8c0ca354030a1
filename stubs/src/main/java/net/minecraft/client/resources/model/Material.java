// Stand-in for Minecraft's net.minecraft.client.resources.model.Material, written from the mod's callers.
package net.minecraft.client.resources.model;

import net.minecraft.resources.Identifier;

public record Material(Identifier atlasLocation, Identifier texture) {}
