// Stand-in for Minecraft's net.minecraft.client.resources.model.ResolvedModel, written from the mod's callers.
package net.minecraft.client.resources.model;

import net.minecraft.client.renderer.block.model.ItemTransforms;

public interface ResolvedModel {
    TextureSlots getTopTextureSlots();
    default ItemTransforms getTopTransforms() { return ItemTransforms.NO_TRANSFORMS; }
    default String debugName() { return "resolved"; }
}
