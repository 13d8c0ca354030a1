// Stand-in for Minecraft's net.minecraft.client.renderer.block.model.ItemTransforms, written from the mod's callers.
package net.minecraft.client.renderer.block.model;

import java.util.EnumMap;
import java.util.Map;
import net.minecraft.client.resources.model.cuboid.ItemTransform;
import net.minecraft.world.item.ItemDisplayContext;

public class ItemTransforms {
    public static final ItemTransforms NO_TRANSFORMS = new ItemTransforms(Map.of());
    private final Map<ItemDisplayContext, ItemTransform> transforms;

    public ItemTransforms(Map<ItemDisplayContext, ItemTransform> transforms) { this.transforms = transforms; }

    public ItemTransform getTransform(ItemDisplayContext context) { return transforms.getOrDefault(context, ItemTransform.NO_TRANSFORM); }
}
