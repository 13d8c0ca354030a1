// Stand-in for Minecraft's net.minecraft.world.item.crafting.RecipeType, written from the mod's callers.
package net.minecraft.world.item.crafting;

/** A kind of recipe (crafting, smelting...). */
public interface RecipeType<T extends Recipe<?>> {
    RecipeType<CraftingRecipe> CRAFTING = simple("crafting");
    RecipeType<SmeltingRecipe> SMELTING = simple("smelting");
    /** The older name of CRAFTING. */
    RecipeType<CraftingRecipe> f_44107_ = CRAFTING;

    static <T extends Recipe<?>> RecipeType<T> simple(String name) {
        return new RecipeType<>() { @Override public String toString() { return name; } };
    }
}
