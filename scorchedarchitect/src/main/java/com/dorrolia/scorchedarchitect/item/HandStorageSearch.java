/*
 * Filters stored item stacks against a search query and supplies the registry namespace and full
 * id that the vault's sorting also uses. matches builds a lowercase name string and gathers the
 * id, a joined tag string and a color string once per call. It then requires every word of the
 * query to hit. The prefixes @, # and ^ narrow a word to the namespace, the tags or the color
 * words. colors turns a block item's default map color into a few loose color words, so one word
 * can find several shades.
 */
package com.dorrolia.scorchedarchitect.item;

import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.material.MapColor;

public final class HandStorageSearch {
    public static String mod(ItemStack item) {return BuiltInRegistries.ITEM.getKey(item.getItem()).getNamespace();}
    public static String id(ItemStack item) {return BuiltInRegistries.ITEM.getKey(item.getItem()).toString();}
    public static boolean matches(ItemStack item, String query) {
        // A blank query accepts every item, so an empty search box shows the whole list.
        if (query.isBlank()) return true;
        String name = item.getHoverName().getString().toLowerCase(Locale.ROOT);
        String id = id(item);
        // Each tag is appended after a space, e.g. " minecraft:logs minecraft:planks", so a word
        // can hit any part of any tag.
        String tags = item.typeHolder().tags().map(t -> t.location().toString()).reduce("", (a, b) -> a + " " + b);
        String colors = colors(item);
        // Words are combined with AND. For "@minecraft log", the namespace must contain
        // "minecraft", and "log" must appear in the name, id, tags or colors.
        for (String word : query.toLowerCase(Locale.ROOT).trim().split("\\s+")) {
            // A lone prefix such as "@" leaves an empty substring, which contains() accepts, so
            // that word matches every item.
            boolean hit = word.startsWith("@") ? mod(item).contains(word.substring(1))
                    : word.startsWith("#") ? tags.contains(word.substring(1))
                    : word.startsWith("^") ? colors.contains(word.substring(1))
                    : name.contains(word) || id.contains(word) || id.replace('_', ' ').contains(word)
                    || tags.contains(word) || colors.contains(word);
            if (!hit) return false;
        }
        return true;
    }
    private static String colors(ItemStack item) {
        // Only block items have a map color, so other items return "" and never hit a color word.
        if (!(item.getItem() instanceof BlockItem block)) return "";
        // The color comes from the block's default state read at the origin of an empty getter, so
        // it does not depend on any placed block.
        MapColor c = block.getBlock().defaultBlockState().getMapColor(EmptyBlockGetter.INSTANCE, BlockPos.ZERO);
        if (c == MapColor.NONE) return "";
        if (c == MapColor.COLOR_BLACK) return "black";
        if (c == MapColor.COLOR_RED || c == MapColor.FIRE || c == MapColor.NETHER) return "red";
        if (c == MapColor.COLOR_ORANGE || c == MapColor.TERRACOTTA_ORANGE) return "orange";
        // Some words appear in more than one group: "tan" is in this group and in the brown one,
        // and "cream" is also in the white one, so "^tan" finds both sand-colored and wood-colored
        // blocks.
        if (c == MapColor.COLOR_YELLOW || c == MapColor.GOLD || c == MapColor.SAND) return "yellow tan cream";
        if (c == MapColor.COLOR_LIGHT_GREEN || c == MapColor.GRASS || c == MapColor.PLANT || c == MapColor.COLOR_GREEN) return "green lime";
        if (c == MapColor.COLOR_CYAN || c == MapColor.DIAMOND || c == MapColor.WARPED_WART_BLOCK) return "cyan teal blue";
        if (c == MapColor.COLOR_BLUE || c == MapColor.COLOR_LIGHT_BLUE || c == MapColor.WATER || c == MapColor.LAPIS || c == MapColor.ICE) return "blue";
        if (c == MapColor.COLOR_PURPLE) return "purple violet";
        if (c == MapColor.COLOR_MAGENTA || c == MapColor.COLOR_PINK) return "pink magenta";
        if (c == MapColor.SNOW || c == MapColor.QUARTZ || c == MapColor.WOOL) return "white cream";
        if (c == MapColor.STONE || c == MapColor.DEEPSLATE || c == MapColor.COLOR_GRAY || c == MapColor.COLOR_LIGHT_GRAY || c == MapColor.METAL || c == MapColor.CLAY) return "gray grey silver";
        if (c == MapColor.WOOD || c == MapColor.DIRT || c == MapColor.PODZOL || c == MapColor.COLOR_BROWN || c == MapColor.TERRACOTTA_BROWN) return "brown tan";
        // Any map color not listed gives no color words.
        return "";
    }
    private HandStorageSearch() {}
}
