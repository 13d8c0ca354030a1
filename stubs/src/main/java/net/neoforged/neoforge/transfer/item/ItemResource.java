// Stand-in for NeoForge's net.neoforged.neoforge.transfer.item.ItemResource, written from the mod's callers.
package net.neoforged.neoforge.transfer.item;

import net.minecraft.world.item.ItemStack;

/** An item with its components, without a count. */
public final class ItemResource {
    public static final ItemResource EMPTY = new ItemResource(ItemStack.EMPTY);
    private final ItemStack prototype;

    private ItemResource(ItemStack prototype) {
        this.prototype = prototype;
    }

    public static ItemResource of(ItemStack stack) {
        return stack.isEmpty() ? EMPTY : new ItemResource(stack.copyWithCount(1));
    }

    public boolean isEmpty() {
        return prototype.isEmpty();
    }

    public ItemStack toStack() {
        return toStack(1);
    }

    public ItemStack toStack(int count) {
        return isEmpty() ? ItemStack.EMPTY : prototype.copyWithCount(count);
    }
}
