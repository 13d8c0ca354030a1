// Stand-in for Minecraft's net.minecraft.client.resources.model.ModelBakery, written from the mod's callers.
package net.minecraft.client.resources.model;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;

/** Bakes block and item models; nothing is loaded from model files here, so it knows no models. */
public class ModelBakery {
    private final Map<ResourceLocation, UnbakedModel> models = new HashMap<>();

    public UnbakedModel getModel(ResourceLocation id) { return models.get(id); }
}
