/*
 * Reports whether an enchantment can go on at least one of a netherite pickaxe, axe, shovel or
 * hoe, or shears, by testing a fresh one-item stack of each.
 */
package com.dorrolia.scorchedarchitect.item;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;

public final class HandToolEnchantments {
    private static final Item[] TOOLS = {Items.NETHERITE_PICKAXE, Items.NETHERITE_AXE, Items.NETHERITE_SHOVEL, Items.NETHERITE_HOE, Items.SHEARS};
    public static boolean accepts(Enchantment enchant) {
        for (Item tool : TOOLS) if (enchant.canEnchant(new ItemStack(tool))) return true;
        return false;
    }
    private HandToolEnchantments() {}
}
