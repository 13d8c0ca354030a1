// Stand-in for Minecraft's net.minecraft.world.item.trading.MerchantOffer, written from the mod's callers.
package net.minecraft.world.item.trading;

import net.minecraft.world.item.ItemStack;

/** One trade: what the merchant wants (one or two stacks), what it gives, and how often it was used. */
public class MerchantOffer {
    private final ItemStack costA;
    private final ItemStack costB;
    private final ItemStack result;
    private int uses;
    public MerchantOffer(ItemStack costA, ItemStack result) { this(costA, ItemStack.EMPTY, result); }
    public MerchantOffer(ItemStack costA, ItemStack costB, ItemStack result) { this.costA = costA; this.costB = costB; this.result = result; }
    public ItemStack getCostA() { return costA; }
    public ItemStack getCostB() { return costB; }
    public ItemStack getResult() { return result; }
    public void increaseUses() { uses++; }
    public ItemStack assemble() { return result.copy(); }

    /** Whether the two stacks pay for it: the first cost's item and count, then the second's (or nothing when there is none). */
    public boolean satisfiedBy(ItemStack a, ItemStack b) {
        return pays(a, costA) && (costB.isEmpty() ? b.isEmpty() : pays(b, costB));
    }
    private static boolean pays(ItemStack stack, ItemStack cost) { return ItemStack.isSameItem(stack, cost) && stack.getCount() >= cost.getCount(); }

    /** Pays the costs out of the two stacks, if they satisfy it. */
    public boolean take(ItemStack a, ItemStack b) {
        if (!satisfiedBy(a, b)) return false;
        a.shrink(costA.getCount());
        if (!costB.isEmpty()) b.shrink(costB.getCount());
        return true;
    }
}
