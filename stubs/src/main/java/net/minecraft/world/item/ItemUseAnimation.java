// Stand-in for Minecraft's net.minecraft.world.item.ItemUseAnimation, written from the mod's callers.
package net.minecraft.world.item;

public enum ItemUseAnimation {
    NONE, EAT, DRINK, BLOCK, BOW, SPEAR, CROSSBOW, SPYGLASS, TOOT_HORN, BRUSH, BUNDLE
}
