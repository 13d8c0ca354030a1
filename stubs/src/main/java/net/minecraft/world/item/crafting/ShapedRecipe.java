// Stand-in for Minecraft's net.minecraft.world.item.crafting.ShapedRecipe, written from the mod's callers.
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** A recipe whose ingredients sit in a fixed pattern (an empty ingredient is an empty cell). */
public class ShapedRecipe implements CraftingRecipe {
    private final int width, height;
    private final List<Ingredient> pattern;
    private final ItemStack result;

    public ShapedRecipe(int width, int height, List<Ingredient> pattern, ItemStack result) {
        this.width = width;
        this.height = height;
        this.pattern = pattern;
        this.result = result;
    }

    @Override
    public boolean matches(CraftingInput input, Level level) {
        // Only the pattern as given is tried at each offset, unlike the game's shaped recipes,
        // which also match the pattern's left-right mirror image.
        for (int ox = 0; ox <= input.width() - width; ox++)
            for (int oy = 0; oy <= input.height() - height; oy++)
                if (matchesAt(input, ox, oy)) return true;
        return false;
    }
    private boolean matchesAt(CraftingInput input, int ox, int oy) {
        for (int x = 0; x < input.width(); x++) for (int y = 0; y < input.height(); y++) {
            int px = x - ox, py = y - oy;
            Ingredient want = px >= 0 && py >= 0 && px < width && py < height ? pattern.get(px + py * width) : null;
            ItemStack have = input.getItem(x, y);
            if (want == null || want.isEmpty() ? !have.isEmpty() : !want.test(have)) return false;
        }
        return true;
    }
    @Override public ItemStack assemble(CraftingInput input, HolderLookup.Provider registries) { return result.copy(); }
    @Override public List<Ingredient> ingredients() { return pattern; }
    @Override public ItemStack result() { return result; }

    static CraftingInput inputOf(CraftingContainer grid) {
        List<ItemStack> items = new ArrayList<>();
        for (int i = 0; i < grid.getContainerSize(); i++) items.add(grid.getItem(i));
        return CraftingInput.of(grid.getWidth(), grid.getHeight(), items);
    }
}
