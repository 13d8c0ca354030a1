// Stand-in for Minecraft's net.minecraft.world.item.UseAnim, written from the mod's callers.
package net.minecraft.world.item;

/** The older name of the use animation. */
public enum UseAnim {
    NONE, EAT, DRINK, BLOCK, BOW, SPEAR, CROSSBOW, SPYGLASS, TOOT_HORN, BRUSH
}
