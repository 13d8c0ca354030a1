// Stand-in for Minecraft's net.minecraft.world.ContainerHelper, written from the mod's callers.
package net.minecraft.world;

import java.util.List;

import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/** Saving and loading a list of item slots, and splitting stacks out of it. */
public final class ContainerHelper {
    private ContainerHelper() {}

    public static ItemStack removeItem(List<ItemStack> items, int slot, int amount) {
        return slot >= 0 && slot < items.size() && !items.get(slot).isEmpty() && amount > 0 ? items.get(slot).split(amount) : ItemStack.EMPTY;
    }
    public static ItemStack takeItem(List<ItemStack> items, int slot) {
        if (slot < 0 || slot >= items.size()) return ItemStack.EMPTY;
        ItemStack s = items.get(slot);
        items.set(slot, ItemStack.EMPTY);
        return s;
    }
    public static void saveAllItems(ValueOutput output, NonNullList<ItemStack> items) { saveAllItems(output, items, true); }
    /** Writes the non-empty slots to an "Items" list, each with its "Slot" number. */
    public static void saveAllItems(ValueOutput output, NonNullList<ItemStack> items, boolean alsoWhenEmpty) {
        ValueOutput.ValueOutputList list = output.childrenList("Items");
        for (int i = 0; i < items.size(); i++) {
            ItemStack s = items.get(i);
            if (s.isEmpty()) continue;
            // Nests the stack under "Item" beside an int "Slot"; Minecraft writes Slot as a byte
            // next to the stack's own fields, so saved layouts differ.
            ValueOutput entry = list.addChild();
            entry.putInt("Slot", i);
            entry.store("Item", ItemStack.CODEC, s);
        }
        if (list.isEmpty() && !alsoWhenEmpty) output.discard("Items");
    }
    public static void loadAllItems(ValueInput input, NonNullList<ItemStack> items) {
        for (ValueInput entry : input.childrenListOrEmpty("Items")) {
            int slot = entry.getIntOr("Slot", -1);
            if (slot >= 0 && slot < items.size()) items.set(slot, entry.read("Item", ItemStack.CODEC).orElse(ItemStack.EMPTY));
        }
    }
}
