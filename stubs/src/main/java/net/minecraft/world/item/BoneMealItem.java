// Stand-in for Minecraft's net.minecraft.world.item.BoneMealItem, written from the mod's callers.
package net.minecraft.world.item;

public class BoneMealItem extends Item {
    public BoneMealItem(Item.Properties properties) { super(properties); }
}
