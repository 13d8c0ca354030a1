// Stand-in for Minecraft's net.minecraft.world.SimpleContainer, written from the mod's callers.
package net.minecraft.world;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.NonNullList;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** A container with a fixed number of slots kept in a list. */
public class SimpleContainer implements Container {
    private final int size;
    private final NonNullList<ItemStack> items;

    public SimpleContainer(int size) { this.size = size; this.items = NonNullList.withSize(size, ItemStack.EMPTY); }
    public SimpleContainer(ItemStack... items) { this(items.length); for (int i = 0; i < items.length; i++) this.items.set(i, items[i]); }

    @Override public int getContainerSize() { return size; }
    @Override public boolean isEmpty() { for (ItemStack s : items) if (!s.isEmpty()) return false; return true; }
    @Override public ItemStack getItem(int slot) { return slot >= 0 && slot < items.size() ? items.get(slot) : ItemStack.EMPTY; }
    public List<ItemStack> getItems() { return items; }
    @Override public ItemStack removeItem(int slot, int amount) {
        ItemStack s = ContainerHelper.removeItem(items, slot, amount);
        if (!s.isEmpty()) setChanged();
        return s;
    }
    @Override public ItemStack removeItemNoUpdate(int slot) {
        ItemStack s = items.get(slot);
        if (s.isEmpty()) return ItemStack.EMPTY;
        items.set(slot, ItemStack.EMPTY);
        return s;
    }
    @Override public void setItem(int slot, ItemStack stack) {
        items.set(slot, stack);
        stack.limitSize(getMaxStackSize(stack));
        setChanged();
    }
    /** Adds as much of the stack as fits (merging first); returns what is left. */
    public ItemStack addItem(ItemStack stack) {
        if (stack.isEmpty()) return ItemStack.EMPTY;
        ItemStack rest = stack.copy();
        for (int i = 0; i < size && !rest.isEmpty(); i++) {
            ItemStack s = items.get(i);
            if (ItemStack.isSameItemSameComponents(s, rest)) {
                int move = Math.min(getMaxStackSize(s) - s.getCount(), rest.getCount());
                if (move > 0) { s.grow(move); rest.shrink(move); }
            }
        }
        for (int i = 0; i < size && !rest.isEmpty(); i++) {
            if (items.get(i).isEmpty()) items.set(i, rest.split(getMaxStackSize(rest)));
        }
        setChanged();
        return rest.isEmpty() ? ItemStack.EMPTY : rest;
    }
    public boolean canAddItem(ItemStack stack) {
        for (ItemStack s : items) if (s.isEmpty() || ItemStack.isSameItemSameComponents(s, stack) && s.getCount() < getMaxStackSize(s)) return true;
        return false;
    }
    public List<ItemStack> removeAllItems() {
        List<ItemStack> out = new ArrayList<>();
        for (int i = 0; i < size; i++) if (!items.get(i).isEmpty()) { out.add(items.get(i)); items.set(i, ItemStack.EMPTY); }
        return out;
    }
    /**
     * Does nothing here; Minecraft's SimpleContainer notifies its registered listeners.
     */
    @Override public void setChanged() {}
    @Override public boolean stillValid(Player player) { return true; }
    @Override public void clearContent() { for (int i = 0; i < size; i++) items.set(i, ItemStack.EMPTY); setChanged(); }
    /**
     * Lists every slot, empty ones included; Minecraft's version lists only non-empty stacks.
     */
    @Override public String toString() { return items.toString(); }
}
