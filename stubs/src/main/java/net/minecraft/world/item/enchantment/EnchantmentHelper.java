// Stand-in for Minecraft's net.minecraft.world.item.enchantment.EnchantmentHelper, written from the mod's callers.
package net.minecraft.world.item.enchantment;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.ItemStack;

/** Reads enchantments off item stacks. */
public final class EnchantmentHelper {
    private EnchantmentHelper() {}

    public static int getItemEnchantmentLevel(Holder<Enchantment> enchantment, ItemStack stack) {
        return stack.getOrDefault(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY).getLevel(enchantment);
    }
    /** Whether any enchantment on the stack has the given effect. */
    public static boolean has(ItemStack stack, DataComponentType<?> effect) {
        for (Holder<Enchantment> h : stack.getOrDefault(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY).keySet())
            if (h.value().has(effect)) return true;
        return false;
    }
    public static int m_44843_(Enchantment enchantment, ItemStack stack) { return getItemEnchantmentLevel(Holder.direct(enchantment), stack); }
}
