// Stand-in for Minecraft's net.minecraft.world.item.crafting.Ingredient, written from the mod's callers.
package net.minecraft.world.item.crafting;

import java.util.List;
import java.util.function.Predicate;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

/** The items one recipe slot accepts. */
public final class Ingredient implements Predicate<ItemStack> {
    private final List<Item> items;

    private Ingredient(List<Item> items) { this.items = items; }

    /**
     * Accepts no items and builds an ingredient matching nothing; Minecraft's throws for an empty
     * ingredient.
     */
    public static Ingredient of(ItemLike... items) { return new Ingredient(java.util.Arrays.stream(items).map(ItemLike::asItem).toList()); }
    @Override public boolean test(ItemStack stack) { for (Item i : items) if (stack.is(i)) return true; return false; }
    public List<Item> items() { return items; }
    public boolean isEmpty() { return items.isEmpty(); }
    public ItemStack[] m_43908_() { return items.stream().map(ItemStack::new).toArray(ItemStack[]::new); }
}
