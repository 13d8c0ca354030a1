/*
 * Routes base runes to loot sources without touching the game's loot APIs. structure turns a
 * loot-table identifier into a source name. pool then picks the base runes whose configured source
 * equals that name. SOURCES lists the source names, and DEFAULTS pairs each base rune id with one
 * of them.
 */
package com.dorrolia.scorchedarchitect.core;

import java.util.List;
import java.util.Map;
import java.util.function.Function;

/** Deterministic loot routing kept independent from Minecraft's loot APIs. */
public final class AugmentLootRules {
    /**
     * No table in structure maps to "disabled", so a rune configured with it never matches a pool
     * reached through structure.
     */
    public static final List<String> SOURCES = List.of("generic", "nether_fortress", "bastion", "end_city", "desert_temple", "jungle_temple", "disabled");
    /** Default source for each base Augment. */
    public static final Map<String, String> DEFAULTS = Map.ofEntries(
            Map.entry("eventide_repeater", "nether_fortress"),
            Map.entry("astral_lance", "generic"),
            Map.entry("falling_constellation", "end_city"),
            Map.entry("binary_stars", "desert_temple"),
            Map.entry("twin_eclipse", "generic"),
            Map.entry("echo_string", "generic"),
            Map.entry("comet_rider", "bastion"),
            Map.entry("solar_fuse", "generic"),
            Map.entry("seeking_choir", "jungle_temple"),
            Map.entry("horizon_severance", "generic"),
            Map.entry("ember_rhythm", "nether_fortress"),
            Map.entry("rift_step", "generic"),
            Map.entry("sundering_edge", "generic"),
            Map.entry("gravitic_cleave", "generic"),
            Map.entry("phantom_cut", "end_city"),
            Map.entry("cinder_brand", "generic"),
            Map.entry("sovereign_guard", "bastion"),
            Map.entry("comet_descent", "desert_temple"),
            Map.entry("dawn_siphon", "jungle_temple"),
            Map.entry("horizon_rend", "generic"));

    /** Maps built-in loot-table identifiers to sources; unknown tables yield null. */
    public static String structure(String tableId) {
        // Example: "minecraft:chests/bastion_bridge" hits the four-way bastion case. Any unlisted
        // table returns null, which must be checked before calling pool, since pool calls
        // source.equals and would throw on a null source.
        return switch (tableId) {
            case "minecraft:chests/nether_bridge" -> "nether_fortress";
            case "minecraft:chests/bastion_treasure", "minecraft:chests/bastion_bridge",
                 "minecraft:chests/bastion_hoglin_stable", "minecraft:chests/bastion_other" -> "bastion";
            case "minecraft:chests/end_city_treasure" -> "end_city";
            case "minecraft:chests/desert_pyramid" -> "desert_temple";
            case "minecraft:chests/jungle_temple" -> "jungle_temple";
            // Fishing treasure is the one non-chest table here and feeds the generic pool.
            case "minecraft:gameplay/fishing/treasure" -> "generic";
            default -> null;
        };
    }

    /** Only base Augments configured for the given source enter its pool. */
    public static List<AugmentCatalog.Rune> pool(String source, Function<String, String> configuredSources) {
        // Non-base runes are filtered out before the lookup, so configuredSources is only asked
        // about base ids. A lookup returning null just leaves that rune out. Order follows
        // ALL_RUNES.
        return AugmentCatalog.ALL_RUNES.stream().filter(AugmentCatalog.Rune::base)
                .filter(r -> source.equals(configuredSources.apply(r.id()))).toList();
    }

    private AugmentLootRules() {}
}
