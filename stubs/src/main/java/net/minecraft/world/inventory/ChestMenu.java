// Stand-in for Minecraft's net.minecraft.world.inventory.ChestMenu, written from the mod's callers.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** A chest's rows of slots above the player's inventory. */
public class ChestMenu extends AbstractContainerMenu {
    private final Container container;
    private final int containerRows;

    public ChestMenu(MenuType<?> type, int containerId, Inventory inventory, Container container, int rows) {
        super(type, containerId);
        checkContainerSize(container, rows * 9);
        this.container = container;
        this.containerRows = rows;
        container.startOpen(inventory.player);
        for (int row = 0; row < rows; row++) for (int col = 0; col < 9; col++) addSlot(new Slot(container, col + row * 9, 8 + col * 18, 18 + row * 18));
        addStandardInventorySlots(inventory, 8, 18 + rows * 18 + 13);
    }

    public static ChestMenu threeRows(int id, Inventory inventory) { return new ChestMenu(MenuType.GENERIC_9x3, id, inventory, new SimpleContainer(27), 3); }
    public static ChestMenu threeRows(int id, Inventory inventory, Container container) { return new ChestMenu(MenuType.GENERIC_9x3, id, inventory, container, 3); }
    public static ChestMenu sixRows(int id, Inventory inventory) { return new ChestMenu(MenuType.GENERIC_9x6, id, inventory, new SimpleContainer(54), 6); }
    public static ChestMenu sixRows(int id, Inventory inventory, Container container) { return new ChestMenu(MenuType.GENERIC_9x6, id, inventory, container, 6); }

    public Container getContainer() { return container; }
    public int getRowCount() { return containerRows; }

    @Override public boolean stillValid(Player player) { return container.stillValid(player); }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack copy = stack.copy();
        int chestSlots = containerRows * 9;
        if (index < chestSlots ? !moveItemStackTo(stack, chestSlots, slots.size(), true) : !moveItemStackTo(stack, 0, chestSlots, false)) return ItemStack.EMPTY;
        if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY); else slot.setChanged();
        return copy;
    }

    @Override
    public void removed(Player player) {
        super.removed(player);
        container.stopOpen(player);
    }
}
