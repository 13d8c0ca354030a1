// Stand-in for Minecraft's net.minecraft.world.item.CreativeModeTabs, written from the mod's callers.
package net.minecraft.world.item;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/** The keys of the game's creative tabs, and what they list. */
public final class CreativeModeTabs {
    private CreativeModeTabs() {}
    public static final ResourceKey<CreativeModeTab> INGREDIENTS = key("ingredients");
    public static final ResourceKey<CreativeModeTab> SPAWN_EGGS = key("spawn_eggs");
    public static final ResourceKey<CreativeModeTab> COMBAT = key("combat");
    private static final Map<ResourceKey<CreativeModeTab>, List<ItemStack>> CONTENTS = new LinkedHashMap<>();
    /** The tabs in order with what each lists, as the host's last build filled them. */
    public static Map<ResourceKey<CreativeModeTab>, List<ItemStack>> contents() { return CONTENTS; }
    private static ResourceKey<CreativeModeTab> key(String name) { return ResourceKey.create(Registries.CREATIVE_MODE_TAB, Identifier.withDefaultNamespace(name)); }
}
