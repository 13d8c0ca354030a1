// Stand-in for Minecraft's net.minecraft.client.renderer.item.ItemModelResolver, written from the mod's callers.
package net.minecraft.client.renderer.item;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.ItemOwner;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** Finds the item model named by a stack's item_model component and lets it fill the render state. */
public class ItemModelResolver {
    public void updateForTopItem(ItemStackRenderState output, ItemStack stack, ItemDisplayContext context, Level level,
                                 ItemOwner owner, int seed) {
        output.clear();
        if (stack != null && !stack.isEmpty()) appendItemLayers(output, stack, context, level, owner, seed);
    }

    public void appendItemLayers(ItemStackRenderState output, ItemStack stack, ItemDisplayContext context, Level level,
                                 ItemOwner owner, int seed) {
        output.displayContext = context;
        Identifier id = stack.get(DataComponents.ITEM_MODEL);
        if (id == null) return;
        ItemModel model = Minecraft.getInstance().getModelManager().getItemModel(id);
        model.update(output, stack, this, context, level instanceof ClientLevel client ? client : null, owner, seed);
    }
}
