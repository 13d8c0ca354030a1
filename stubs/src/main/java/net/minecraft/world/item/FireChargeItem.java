// Stand-in for Minecraft's net.minecraft.world.item.FireChargeItem, written from the mod's callers.
package net.minecraft.world.item;

public class FireChargeItem extends Item {
    public FireChargeItem(Item.Properties properties) { super(properties); }
}
