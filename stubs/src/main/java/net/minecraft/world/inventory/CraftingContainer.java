// Stand-in for Minecraft's net.minecraft.world.inventory.CraftingContainer, written from the mod's callers.
package net.minecraft.world.inventory;

import java.util.List;

import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

/** A grid of crafting slots. */
public interface CraftingContainer extends Container {
    int getWidth();
    int getHeight();
    List<ItemStack> getItems();
    /** The grid as a recipe's input. */
    default net.minecraft.world.item.crafting.CraftingInput asCraftInput() {
        return net.minecraft.world.item.crafting.CraftingInput.of(getWidth(), getHeight(), getItems());
    }
}
