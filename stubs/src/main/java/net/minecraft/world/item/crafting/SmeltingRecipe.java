// Stand-in for Minecraft's net.minecraft.world.item.crafting.SmeltingRecipe, written from the mod's callers.
package net.minecraft.world.item.crafting;

import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** A furnace recipe: one input, a result, the experience it gives and how long it cooks. */
public class SmeltingRecipe implements Recipe<SingleRecipeInput> {
    private final Ingredient input;
    private final ItemStack result;
    private final float experience;
    private final int cookingTime;

    /**
     * Takes no group or cooking book category, unlike Minecraft's constructor, which takes both
     * ahead of the ingredient.
     */
    public SmeltingRecipe(Ingredient input, ItemStack result, float experience, int cookingTime) {
        this.input = input;
        this.result = result;
        this.experience = experience;
        this.cookingTime = cookingTime;
    }

    @Override public boolean matches(SingleRecipeInput in, Level level) { return input.test(in.item()); }
    @Override public ItemStack assemble(SingleRecipeInput in, HolderLookup.Provider registries) { return result.copy(); }
    @Override public RecipeType<SmeltingRecipe> getType() { return RecipeType.SMELTING; }
    @Override public List<Ingredient> ingredients() { return List.of(input); }
    @Override public ItemStack result() { return result; }
    public float experience() { return experience; }
    public int cookingTime() { return cookingTime; }
}
