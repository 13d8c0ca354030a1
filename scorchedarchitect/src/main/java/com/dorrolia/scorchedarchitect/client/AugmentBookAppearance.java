/*
 * Decides whether an enchanted book needs a different item model for display and, if so, returns a
 * copy with its model refreshed, leaving the caller's stack untouched. Non-books, and books whose
 * model already matches the wanted one, come back as the same instance.
 */
package com.dorrolia.scorchedarchitect.client;

import com.dorrolia.scorchedarchitect.core.AugmentCatalog;
import com.dorrolia.scorchedarchitect.item.AugmentEnchantments;

import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class AugmentBookAppearance {
    public static ItemStack prepare(ItemStack item) {
        if (!item.is(Items.ENCHANTED_BOOK)) return item;
        AugmentCatalog.Rune rune = AugmentEnchantments.cover(item);
        Identifier existing = item.get(DataComponents.ITEM_MODEL);
        // A book with no rune cover keeps any model outside the augment path, so unrelated custom
        // models are not replaced by the plain enchanted book model.
        if (rune == null && existing != null && !existing.toString().startsWith("scorchedarchitect:augments/")) return item;
        Identifier wanted = rune == null
                ? Identifier.withDefaultNamespace("enchanted_book")
                : Identifier.fromNamespaceAndPath("scorchedarchitect", "augments/" + rune.id());
        if (wanted.equals(item.get(DataComponents.ITEM_MODEL))) return item;
        ItemStack rendered = item.copy();
        AugmentEnchantments.refreshBookModel(rendered);
        return rendered;
    }

    private AugmentBookAppearance() {}
}
