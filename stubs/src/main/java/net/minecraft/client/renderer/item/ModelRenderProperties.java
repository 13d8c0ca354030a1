// Stand-in for Minecraft's net.minecraft.client.renderer.item.ModelRenderProperties, written from the mod's callers.
package net.minecraft.client.renderer.item;

import net.minecraft.client.renderer.block.model.ItemTransforms;
import net.minecraft.client.resources.model.ModelBaker;
import net.minecraft.client.resources.model.ResolvedModel;
import net.minecraft.client.resources.model.TextureSlots;
import net.minecraft.world.item.ItemDisplayContext;

/** How an item model is shown: its display transforms. */
public record ModelRenderProperties(boolean usesBlockLight, ItemTransforms transforms) {
    public static ModelRenderProperties fromResolvedModel(ModelBaker baker, ResolvedModel model, TextureSlots slots) {
        return new ModelRenderProperties(false, model.getTopTransforms());
    }

    public void applyToLayer(ItemStackRenderState.LayerRenderState layer, ItemDisplayContext context) {
        layer.setItemTransform(transforms.getTransform(context));
    }
}
