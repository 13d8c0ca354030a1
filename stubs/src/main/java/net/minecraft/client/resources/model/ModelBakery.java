// Stand-in for Minecraft's net.minecraft.client.resources.model.ModelBakery, written from the mod's callers.
package net.minecraft.client.resources.model;

/** Bakes block and item models; nothing is loaded from model files here. */
public class ModelBakery {}
