// Stand-in for Minecraft's net.minecraft.client.resources.model.ModelBaker, written from the mod's callers.
package net.minecraft.client.resources.model;

import net.minecraft.resources.Identifier;

public interface ModelBaker {
    ResolvedModel getModel(Identifier id);
}
