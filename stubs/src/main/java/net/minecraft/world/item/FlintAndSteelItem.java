// Stand-in for Minecraft's net.minecraft.world.item.FlintAndSteelItem, written from the mod's callers.
package net.minecraft.world.item;

public class FlintAndSteelItem extends Item {
    public FlintAndSteelItem(Item.Properties properties) { super(properties); }
}
