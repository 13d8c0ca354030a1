/*
 * Adds augment rune books to loot and turns some villager trades into rune books. The loot path
 * maps a loot table to a source, or sends fishing treasure to the generic pool. It skips drops
 * that already hold runes, rolls the source's clamped rate, and picks a rune uniformly from the
 * configured pool. Trades go through the same pool and rate logic, using the generic pool and the
 * trades rate.
 */
package com.dorrolia.scorchedarchitect.loot;

import com.dorrolia.scorchedarchitect.config.ArchitectConfig;
import com.dorrolia.scorchedarchitect.core.AugmentCatalog;
import com.dorrolia.scorchedarchitect.core.AugmentLootRules;
import com.dorrolia.scorchedarchitect.item.AugmentEnchantments;

import java.util.List;
import java.util.Map;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.storage.loot.LootContext;
import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Adds augment books to loot tables and villager trades, using the configured rates and pools.
 */
public final class AugmentDiscovery {
    /**
     * The configured chance for a source, clamped to {@code 0..1}; {@code 0} when the source has
     * no configured rate.
     */
    public static double rate(String source) {
        // A rate of 1.5 clamps to 1 and a rate of -0.2 clamps to 0, so a roll of nextDouble below
        // the rate is never and always at the two ends.
        ModConfigSpec.DoubleValue value = ArchitectConfig.AUGMENT_LOOT_RATES.get(source);
        return value == null ? 0 : Math.max(0, Math.min(1, value.get()));
    }

    public static List<AugmentCatalog.Rune> pool(String source) {
        // Each pool entry is looked up through the configured string for that id, or through the
        // default when the id has no config entry.
        return AugmentLootRules.pool(source, id -> {
            ModConfigSpec.ConfigValue<String> configured = ArchitectConfig.AUGMENT_SOURCES.get(id);
            return configured == null ? AugmentLootRules.DEFAULTS.get(id) : configured.get();
        });
    }

    /** Whether the stack is one of the fishing treasure catches. */
    public static boolean treasure(ItemStack stack) {
        // && binds tighter than ||, so bows and fishing rods count only when enchanted, while the
        // other four items always count.
        return stack.is(Items.ENCHANTED_BOOK) || stack.is(Items.NAME_TAG) || stack.is(Items.SADDLE)
                || stack.is(Items.NAUTILUS_SHELL)
                || stack.is(Items.BOW) && stack.isEnchanted()
                || stack.is(Items.FISHING_ROD) && stack.isEnchanted();
    }

    public static void loot(List<ItemStack> loot, LootContext context, String table) {
        // The table id is mapped to a source name; a table with no mapping gives null and is
        // skipped below.
        String source = AugmentLootRules.structure(table);
        if (table.equals("minecraft:gameplay/fishing") && loot.stream().anyMatch(AugmentDiscovery::treasure)) {
            source = "generic"; // treasure catches draw from the generic pool at the fishing rate
        }
        // A drop that already holds a runed stack gets no second book.
        if (source == null || loot.stream().anyMatch(stack -> !AugmentEnchantments.runes(stack).isEmpty())) return;
        var pool = pool(source);
        // Two draws follow: one against the rate, and one picking the index. With a rate of 0.25,
        // about one roll in four adds a book.
        if (!pool.isEmpty() && context.getRandom().nextDouble() < rate(source.equals("generic") ? "fishing" : source)) {
            loot.add(AugmentEnchantments.book(pool.get(context.getRandom().nextInt(pool.size())),
                    context.getLevel()));
        }
    }

    public static void trade(ServerLevel level, ItemStack output) {
        // Only enchanted books without runes are changed; other outputs pass through untouched.
        if (!output.is(Items.ENCHANTED_BOOK) || !AugmentEnchantments.runes(output).isEmpty()) return;
        var pool = pool("generic");
        if (pool.isEmpty() || level.getRandom().nextDouble() >= rate("trades")) return;
        var rune = pool.get(level.getRandom().nextInt(pool.size()));
        // The book's enchantments are replaced by the single chosen rune at level 1, under the
        // scorchedarchitect namespace.
        AugmentEnchantments.replace(output, Map.of("scorchedarchitect:" + rune.id(), 1), level);
    }

    private AugmentDiscovery() {}
}
