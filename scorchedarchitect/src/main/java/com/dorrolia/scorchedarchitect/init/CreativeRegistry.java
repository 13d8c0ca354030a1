/*
 * Registers one creative tab, "architect_testing", placed after the spawn-egg tab. Its contents
 * come from four steps in order: every registered mod item sorted by registry path, one enchanted
 * book for each rune, one awakened preview for each augment family, and sixteen Architect's Hand
 * stacks, one per model number.
 */
package com.dorrolia.scorchedarchitect.init;

import com.dorrolia.scorchedarchitect.core.AugmentCatalog;
import com.dorrolia.scorchedarchitect.item.ArchitectHandService;
import com.dorrolia.scorchedarchitect.item.AugmentEnchantments;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class CreativeRegistry {
    public static final DeferredRegister<CreativeModeTab> TABS =
        DeferredRegister.create(Registries.CREATIVE_MODE_TAB, "scorchedarchitect");

    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> ARCHITECT = TABS.register("architect_testing", () -> CreativeModeTab.builder()
        .title(Component.translatable("itemGroup.scorchedarchitect.testing"))
        .icon(() -> ItemRegistry.SCORCHED_SOLAR_SYSTEM.get().getDefaultInstance())
        .withTabsBefore(CreativeModeTabs.SPAWN_EGGS)
        .displayItems((parameters, output) -> {
            // Sorting by id path gives an alphabetical order that does not depend on registration
            // order.
            ItemRegistry.ITEMS.getEntries().stream()
                .sorted(Comparator.comparing(item -> item.getId().getPath()))
                .forEach(item -> output.accept(item.get()));
            // One enchanted book per rune in the catalog.
            for (var r : AugmentCatalog.ALL_RUNES) {
                // parameters.holders() supplies the registry lookup the book needs to resolve
                // enchantment entries.
                output.accept(AugmentEnchantments.creativeBook(r, parameters.holders()));
            }
            extras(parameters.holders()).forEach(output::accept);
        }).build());

    /**
     * Builds the family previews first and the hand models second, so they appear in that order
     * after the rune books.
     */
    private static List<ItemStack> extras(HolderLookup.Provider registries) {
        var out = new ArrayList<ItemStack>();
        // One awakened preview per augment family.
        for (var f : AugmentCatalog.Family.values())
            out.add(AugmentEnchantments.awakenedCreative(f, registries));
        // One Architect's Hand for each model 1..16.
        for (int m = 1; m <= 16; m++) {
            // A new default stack on every pass keeps each model number on its own ItemStack.
            var h = ItemRegistry.ARCHITECTS_HAND.get().getDefaultInstance();
            // Applies model number m to this stack before it is added.
            ArchitectHandService.model(h, m);
            out.add(h);
        }
        return out;
    }

    private CreativeRegistry() {}
}
