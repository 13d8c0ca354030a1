// Stand-in for Minecraft's net.minecraft.world.item.crafting.CraftingRecipe, written from the mod's callers.
package net.minecraft.world.item.crafting;

public interface CraftingRecipe extends Recipe<CraftingInput> {
    @Override default RecipeType<CraftingRecipe> getType() { return RecipeType.CRAFTING; }
    default boolean m_5818_(net.minecraft.world.inventory.CraftingContainer grid, net.minecraft.world.level.Level level) { return matches(ShapedRecipe.inputOf(grid), level); }
    default net.minecraft.world.item.ItemStack m_5874_(net.minecraft.world.inventory.CraftingContainer grid, net.minecraft.core.HolderLookup.Provider registries) { return assemble(ShapedRecipe.inputOf(grid), registries); }
}
