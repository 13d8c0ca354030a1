// Stand-in for Minecraft's net.minecraft.client.resources.model.UnbakedModel, written from the mod's callers.
package net.minecraft.client.resources.model;

public interface UnbakedModel {}
