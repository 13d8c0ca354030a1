/*
 * Styles chat text for the Sovereign Attunement enchantment and checks or adds that enchantment on
 * item stacks. glowing rebuilds a component tree in the sovereign font and white; has scans a
 * stack's enchantments for KEY at a positive level; apply writes KEY at level 1. apply needs a
 * Level because KEY has to be resolved into a registry holder first, while has only compares
 * holders against the key.
 */
package com.dorrolia.scorchedarchitect.item;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FontDescription;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.level.Level;

/**
 * Helpers for the Sovereign Attunement enchantment and its glowing text style.
 */
public final class SovereignAttunement {
    public static final String NAME = "enchantment.scorchedarchitect.sovereign_attunement";
    public static final Identifier FONT =
        Identifier.fromNamespaceAndPath("scorchedarchitect", "sovereign");

    /** Copies the component with the sovereign font in white, recursing into its siblings. */
    public static MutableComponent glowing(Component original) {
        // Works on a copy, so the style set below is not written onto the component that was
        // passed in.
        var result = original.copy();
        // 0xFF_FF_FF is plain white, so the text takes no colour from the original style.
        result.setStyle(result.getStyle().withFont(new FontDescription.Resource(FONT))
            .withColor(0xFF_FF_FF));
        List<Component> children = result.getSiblings();
        for (int i = 0; i < children.size(); i++) {
            // Each sibling is replaced by its own restyled copy, so nested text at any depth gets
            // the same font and colour.
            children.set(i, glowing(children.get(i)));
        }
        return result;
    }
    public static final ResourceKey<Enchantment> KEY = ResourceKey.create(Registries.ENCHANTMENT,
        Identifier.fromNamespaceAndPath("scorchedarchitect", "sovereign_attunement"));
    public static boolean has(ItemStack stack) {
        // Empty stacks are reported as not enchanted.
        if (stack.isEmpty()) return false;
        for (Holder<Enchantment> holder : stack.getEnchantments().keySet()) {
            // A holder that matches KEY at level 0 or lower does not count.
            if (holder.is(KEY) && stack.getEnchantments().getLevel(holder) > 0) return true;
        }
        return false;
    }
    public static void apply(ItemStack stack, Level level) {
        if (stack.isEmpty()) return;
        Holder.Reference<Enchantment> enchant = level.registryAccess()
            .lookupOrThrow(Registries.ENCHANTMENT).getOrThrow(KEY);
        // Starts from the stack's current enchantments, or none, so other enchantments are kept.
        ItemEnchantments.Mutable copy = new ItemEnchantments.Mutable(
            stack.getOrDefault(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY));
        // Overwrites any existing level of this enchantment with 1.
        copy.set(enchant, 1);
        // The component is stored as a new immutable value and is not edited in place.
        stack.set(DataComponents.ENCHANTMENTS, copy.toImmutable());
    }
}
