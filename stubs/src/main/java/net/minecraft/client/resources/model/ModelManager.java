// Stand-in for Minecraft's net.minecraft.client.resources.model.ModelManager, written from the mod's callers.
package net.minecraft.client.resources.model;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelSet;
import net.minecraft.client.renderer.item.ItemModel;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.ItemOwner;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

/** Baked models: item models by id (an unknown id gets the empty model) and the block state models. */
public class ModelManager {
    public static final ItemModel MISSING_ITEM_MODEL = new ItemModel() {
        @Override public void update(ItemStackRenderState output, ItemStack stack, ItemModelResolver resolver, ItemDisplayContext context,
                                     ClientLevel level, ItemOwner owner, int seed) {}
    };
    private final Map<Identifier, ItemModel> itemModels = new HashMap<>();
    private final BlockStateModelSet blockStateModels = new BlockStateModelSet();

    public void registerItemModel(Identifier id, ItemModel model) { itemModels.put(id, model); }
    public ItemModel getItemModel(Identifier id) { return itemModels.getOrDefault(id, MISSING_ITEM_MODEL); }
    public BlockStateModelSet getBlockStateModelSet() { return blockStateModels; }
}
