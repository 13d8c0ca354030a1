// Stand-in for Minecraft's net.minecraft.world.item.CrossbowItem, written from the mod's callers.
package net.minecraft.world.item;

public class CrossbowItem extends Item {
    public CrossbowItem(Item.Properties properties) { super(properties); }
}
