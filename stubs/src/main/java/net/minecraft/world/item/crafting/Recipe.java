// Stand-in for Minecraft's net.minecraft.world.item.crafting.Recipe, written from the mod's callers.
package net.minecraft.world.item.crafting;

import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** A recipe: whether an input matches it and what it makes. */
public interface Recipe<T extends RecipeInput> {
    boolean matches(T input, Level level);
    ItemStack assemble(T input, HolderLookup.Provider registries);
    default ItemStack assemble(T input) { return assemble(input, null); }
    RecipeType<? extends Recipe<T>> getType();
    default List<Ingredient> ingredients() { return List.of(); }
    default ItemStack result() { return ItemStack.EMPTY; }

    // The older API.
    default List<Ingredient> m_7527_() { return ingredients(); }
    default ItemStack m_8043_(HolderLookup.Provider registries) { return result().copy(); }
}
