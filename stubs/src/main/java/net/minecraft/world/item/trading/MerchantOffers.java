// Stand-in for Minecraft's net.minecraft.world.item.trading.MerchantOffers, written from the mod's callers.
package net.minecraft.world.item.trading;

import java.util.ArrayList;

import net.minecraft.world.item.ItemStack;

public class MerchantOffers extends ArrayList<MerchantOffer> {
    /** The offer the payment satisfies: the chosen one only, if one is chosen; else the first that it satisfies. Null if none. */
    public MerchantOffer getRecipeFor(ItemStack a, ItemStack b, int selectionHint) {
        if (selectionHint >= 0 && selectionHint < size()) return get(selectionHint).satisfiedBy(a, b) ? get(selectionHint) : null;
        for (MerchantOffer offer : this) if (offer.satisfiedBy(a, b)) return offer;
        return null;
    }
}
