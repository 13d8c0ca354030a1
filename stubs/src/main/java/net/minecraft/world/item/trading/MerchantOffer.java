// Stand-in for Minecraft's net.minecraft.world.item.trading.MerchantOffer, written from the mod's callers.
package net.minecraft.world.item.trading;

import net.minecraft.world.item.ItemStack;

/** One trade: what the merchant wants (one or two stacks) and what it gives. */
public class MerchantOffer {
    private final ItemStack costA;
    private final ItemStack costB;
    private final ItemStack result;
    public MerchantOffer(ItemStack costA, ItemStack result) { this(costA, ItemStack.EMPTY, result); }
    public MerchantOffer(ItemStack costA, ItemStack costB, ItemStack result) { this.costA = costA; this.costB = costB; this.result = result; }
    public ItemStack getCostA() { return costA; }
    public ItemStack getCostB() { return costB; }
    public ItemStack getResult() { return result; }
}
