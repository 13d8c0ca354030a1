// Stand-in for Minecraft's net.minecraft.world.item.crafting.ShapelessRecipe, written for the launcher's recipe loading (data/<ns>/recipe).
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** A recipe whose ingredients may lie anywhere in the grid: each filled slot takes a different ingredient, and all are used. */
public class ShapelessRecipe implements CraftingRecipe {
    private final List<Ingredient> ingredients;
    private final ItemStack result;

    public ShapelessRecipe(ItemStack result, List<Ingredient> ingredients) {
        this.result = result;
        this.ingredients = List.copyOf(ingredients);
    }

    @Override
    public boolean matches(CraftingInput input, Level level) {
        List<ItemStack> filled = new ArrayList<>();
        for (ItemStack stack : input.items()) if (!stack.isEmpty()) filled.add(stack);
        return filled.size() == ingredients.size() && assign(filled, 0, new boolean[ingredients.size()]);
    }

    /** Gives each stack from index i on an unused ingredient that accepts it, backtracking on a dead end. */
    private boolean assign(List<ItemStack> stacks, int i, boolean[] used) {
        if (i == stacks.size()) return true;
        for (int j = 0; j < ingredients.size(); j++) {
            if (used[j] || !ingredients.get(j).test(stacks.get(i))) continue;
            used[j] = true;
            if (assign(stacks, i + 1, used)) return true;
            used[j] = false;
        }
        return false;
    }

    @Override public ItemStack assemble(CraftingInput input, HolderLookup.Provider registries) { return result.copy(); }
    @Override public List<Ingredient> ingredients() { return ingredients; }
    @Override public ItemStack result() { return result; }
}
