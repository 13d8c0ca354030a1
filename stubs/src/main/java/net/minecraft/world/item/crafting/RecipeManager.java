// Stand-in for Minecraft's net.minecraft.world.item.crafting.RecipeManager, written from the mod's callers.
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import net.minecraft.world.Container;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.level.Level;

/** The loaded recipes, found by type and matching input. */
public class RecipeManager {
    private final List<RecipeHolder<?>> recipes = new ArrayList<>();

    public void add(RecipeHolder<?> recipe) { recipes.add(recipe); }
    public Collection<RecipeHolder<?>> getRecipes() { return List.copyOf(recipes); }

    @SuppressWarnings("unchecked")
    public <I extends RecipeInput, T extends Recipe<I>> Optional<RecipeHolder<T>> getRecipeFor(RecipeType<T> type, I input, Level level) {
        for (RecipeHolder<?> h : recipes) {
            if (h.value().getType() != type) continue;
            RecipeHolder<T> typed = (RecipeHolder<T>) h;
            if (typed.value().matches(input, level)) return Optional.of(typed);
        }
        return Optional.empty();
    }

    /** The older lookup, with a crafting grid as the input. */
    @SuppressWarnings("unchecked")
    public <T extends Recipe<?>> Optional<T> m_44015_(RecipeType<T> type, Container container, Level level) {
        RecipeInput input = container instanceof CraftingContainer grid ? ShapedRecipe.inputOf(grid) : new SingleRecipeInput(container.getItem(0));
        for (RecipeHolder<?> h : recipes) {
            if (h.value().getType() != type) continue;
            Recipe<RecipeInput> r = (Recipe<RecipeInput>) h.value();
            try {
                if (r.matches(input, level)) return Optional.of((T) r);
            } catch (ClassCastException wrongInput) {
                // a recipe for another kind of input
            }
        }
        return Optional.empty();
    }

    /** The older byKey: the recipe with this id. */
    public Optional<? extends Recipe<?>> m_44043_(net.minecraft.resources.ResourceLocation id) {
        return recipes.stream().filter(h -> h.id().identifier().equals(id)).<Recipe<?>>map(RecipeHolder::value).findFirst();
    }

    /** The older getRecipes: the recipes themselves. */
    public Collection<Recipe<?>> m_44051_() {
        return recipes.stream().<Recipe<?>>map(RecipeHolder::value).toList();
    }
}
