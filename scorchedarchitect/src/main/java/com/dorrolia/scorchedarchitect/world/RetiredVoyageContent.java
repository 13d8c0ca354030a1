/*
 * Registers id aliases while the game's registries are being filled: one listener reacts to
 * RegisterEvent and acts only when the event's registry is the item or block registry. For items
 * it walks sixteen retired paths under the scorchedarchitect namespace, maps each to a replacement
 * through a switch, and aliases the old id to the replacement's registered key. For blocks it
 * repeats the same pattern for the four paths that were placeable, with the same targets the item
 * side reaches through asItem(). No state is kept between events; each registry is handled on its
 * own as its event arrives.
 */
package com.dorrolia.scorchedarchitect.world;

import com.dorrolia.scorchedarchitect.init.ItemRegistry;

import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.registries.RegisterEvent;

/**
 * Aliases ids of removed content to existing items and blocks, so saved stacks and placed blocks
 * load as the replacement rather than as missing entries.
 */
@EventBusSubscriber(modid = "scorchedarchitect")
public final class RetiredVoyageContent {
    /**
     * Runs once per registry event; an event for any registry other than items or blocks fails
     * both key checks and does nothing.
     */
    @SubscribeEvent
    public static void missing(final RegisterEvent event) {
        // Every path here needs a matching case; one without a case maps to null and gets no
        // alias, silently.
        if (event.getRegistryKey().equals(Registries.ITEM)) for (final String path : List.of("arch_keystone", "architects_heart", "ember_of_first_dawn", "scorched_fragment", "sovereign_ingot", "ashen_gate_key", "edict_of_ruin", "horizon_reaper", "eye_of_oblivion", "sovereign_helmet", "sovereign_chestplate", "sovereign_leggings", "sovereign_boots", "fractured_tiles", "molten_seal", "cooled_core")) {
            // Aliases are many-to-one: architects_heart and ember_of_first_dawn both become a
            // nether star, and edict_of_ruin and horizon_reaper both become a netherite sword.
            final Item item = switch (path) {
                case "arch_keystone" -> CivilizationBlocks.SINTERED_STONE.get().asItem();
                case "architects_heart", "ember_of_first_dawn" -> Items.NETHER_STAR;
                case "scorched_fragment" -> Items.AMETHYST_SHARD;
                case "sovereign_ingot" -> Items.NETHERITE_INGOT;
                case "ashen_gate_key" -> ItemRegistry.SCORCHED_SOLAR_SYSTEM.get();
                case "edict_of_ruin", "horizon_reaper" -> Items.NETHERITE_SWORD;
                case "eye_of_oblivion" -> Items.ENDER_EYE;
                case "sovereign_helmet" -> Items.NETHERITE_HELMET;
                case "sovereign_chestplate" -> Items.NETHERITE_CHESTPLATE;
                case "sovereign_leggings" -> Items.NETHERITE_LEGGINGS;
                case "sovereign_boots" -> Items.NETHERITE_BOOTS;
                case "fractured_tiles" -> WorldContent.SOVEREIGN_TILES.get().asItem();
                case "molten_seal" -> WorldContent.EMBER_LANTERN.get().asItem();
                case "cooled_core" -> WorldContent.RELIC_BASALT.get().asItem();
                default -> null;
            };
            // The target is the replacement's own registry key, so vanilla replacements resolve to
            // minecraft ids and mod blocks to this mod's ids.
            if (item != null) event.getRegistry().addAlias(
                    Identifier.fromNamespaceAndPath("scorchedarchitect", path),
                    BuiltInRegistries.ITEM.getKey(item));
        }
        // Only these four were placed blocks; their item aliases point at the same blocks' items
        // so both forms stay consistent.
        if (event.getRegistryKey().equals(Registries.BLOCK)) for (final String path : List.of("arch_keystone", "fractured_tiles", "molten_seal", "cooled_core")) {
            // Each block target is the same block whose item the item side aliases for that path.
            final Block block = switch (path) {
                case "arch_keystone" -> CivilizationBlocks.SINTERED_STONE.get();
                case "fractured_tiles" -> WorldContent.SOVEREIGN_TILES.get();
                case "molten_seal" -> WorldContent.EMBER_LANTERN.get();
                case "cooled_core" -> WorldContent.RELIC_BASALT.get();
                default -> null;
            };
            // Same alias pattern as for items, but added to the block registry, so each retired id
            // is mapped separately in each registry.
            if (block != null) event.getRegistry().addAlias(
                    Identifier.fromNamespaceAndPath("scorchedarchitect", path),
                    BuiltInRegistries.BLOCK.getKey(block));
        }
    }
}
