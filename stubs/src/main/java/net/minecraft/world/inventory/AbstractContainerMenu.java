// Stand-in for Minecraft's net.minecraft.world.inventory.AbstractContainerMenu, written from the mod's callers.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;

/** A menu: its slots, the stack the cursor carries, the numbers it syncs, and what clicks do. */
public abstract class AbstractContainerMenu {
    public final NonNullList<Slot> slots = NonNullList.create();
    private final List<DataSlot> dataSlots = new ArrayList<>();
    private final MenuType<?> menuType;
    public final int containerId;
    private ItemStack carried = ItemStack.EMPTY;

    protected AbstractContainerMenu(MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.containerId = containerId;
    }

    public MenuType<?> getType() {
        if (menuType == null) throw new UnsupportedOperationException("Unable to construct this menu by type");
        return menuType;
    }

    protected Slot addSlot(Slot slot) {
        slot.index = slots.size();
        slots.add(slot);
        return slot;
    }
    protected void addStandardInventorySlots(Container inventory, int left, int top) {
        for (int row = 0; row < 3; row++) for (int col = 0; col < 9; col++) addSlot(new Slot(inventory, col + row * 9 + 9, left + col * 18, top + row * 18));
        for (int col = 0; col < 9; col++) addSlot(new Slot(inventory, col, left + col * 18, top + 58));
    }
    protected DataSlot addDataSlot(DataSlot slot) { dataSlots.add(slot); return slot; }
    protected void addDataSlots(ContainerData data) { for (int i = 0; i < data.getCount(); i++) addDataSlot(DataSlot.forContainer(data, i)); }
    public void setData(int index, int value) { dataSlots.get(index).set(value); }
    public int getData(int index) { return dataSlots.get(index).get(); }

    public Slot getSlot(int index) { return slots.get(index); }
    public ItemStack getCarried() { return carried; }
    public void setCarried(ItemStack stack) { carried = stack; }
    /**
     * Only records which data slots changed since the last call; unlike Minecraft, nothing is sent
     * to a client and slot contents are not compared.
     */
    public void broadcastChanges() { for (DataSlot d : dataSlots) d.checkAndClearUpdateFlag(); }
    public void broadcastFullState() { broadcastChanges(); }
    /**
     * Empty in this stub; Minecraft sends the menu's full slot, carried and data state to the
     * client here.
     */
    public void sendAllDataToRemote() {}

    /** Subclasses override this or its older name m_7648_; each calls the other. */
    public ItemStack quickMoveStack(Player player, int index) { return m_7648_(player, index); }
    /** Subclasses override this or its older name m_6875_; each calls the other. */
    public boolean stillValid(Player player) { return m_6875_(player); }
    public boolean clickMenuButton(Player player, int id) { return false; }
    /** A container of the menu changed (a crafting grid tells its menu so). */
    public void slotsChanged(Container container) {}

    /** Pick up / put down with the cursor, or move a stack across with shift. */
    public void clicked(int slotId, int button, ContainerInput input, Player player) {
        // Only pickup and shift-move clicks do anything here. Swap, clone, throw, quick-craft and
        // pickup-all are ignored, and a click outside the slots does not drop the carried stack as
        // it does in Minecraft.
        if (slotId < 0 || slotId >= slots.size()) return;
        Slot slot = slots.get(slotId);
        if (input == ContainerInput.QUICK_MOVE) {
            ItemStack moved = quickMoveStack(player, slotId);
            while (!moved.isEmpty() && ItemStack.isSameItem(slot.getItem(), moved)) moved = quickMoveStack(player, slotId);
            return;
        }
        if (input != ContainerInput.PICKUP) return;
        ItemStack here = slot.getItem();
        if (carried.isEmpty()) {
            if (!here.isEmpty() && slot.mayPickup(player)) {
                int n = button == 0 ? here.getCount() : (here.getCount() + 1) / 2;
                carried = slot.remove(n);
                slot.onTake(player, carried);
            }
        } else if (slot.mayPlace(carried)) {
            if (here.isEmpty() || ItemStack.isSameItemSameComponents(here, carried)) {
                carried = slot.safeInsert(carried, button == 0 ? carried.getCount() : 1);
            } else if (slot.mayPickup(player) && carried.getCount() <= slot.getMaxStackSize(carried)) {
                ItemStack old = here;
                slot.set(carried);
                carried = old;
            }
        }
        slot.setChanged();
    }

    /** Moves the stack into slots [start, end), merging first, then into empty slots. */
    protected boolean moveItemStackTo(ItemStack stack, int start, int end, boolean reverse) {
        boolean moved = false;
        if (stack.isStackable()) {
            for (int i = reverse ? end - 1 : start; !stack.isEmpty() && (reverse ? i >= start : i < end); i += reverse ? -1 : 1) {
                Slot slot = slots.get(i);
                ItemStack here = slot.getItem();
                if (!here.isEmpty() && ItemStack.isSameItemSameComponents(stack, here)) {
                    int max = slot.getMaxStackSize(here);
                    int n = Math.min(stack.getCount(), max - here.getCount());
                    if (n > 0) { here.grow(n); stack.shrink(n); slot.setChanged(); moved = true; }
                }
            }
        }
        for (int i = reverse ? end - 1 : start; !stack.isEmpty() && (reverse ? i >= start : i < end); i += reverse ? -1 : 1) {
            Slot slot = slots.get(i);
            if (slot.getItem().isEmpty() && slot.mayPlace(stack)) {
                slot.setByPlayer(stack.split(Math.min(stack.getCount(), slot.getMaxStackSize(stack))));
                moved = true;
                break;
            }
        }
        return moved;
    }

    /** Closing: the carried stack goes back to the player. */
    public void removed(Player player) {
        if (!carried.isEmpty()) {
            player.getInventory().placeItemBackInInventory(carried);
            carried = ItemStack.EMPTY;
        }
    }

    protected static void checkContainerSize(Container container, int min) {
        if (container.getContainerSize() < min) throw new IllegalArgumentException("Container size " + container.getContainerSize() + " is smaller than expected " + min);
    }
    public static int getRedstoneSignalFromBlockEntity(BlockEntity be) {
        return be instanceof Container c ? getRedstoneSignalFromContainer(c) : 0;
    }
    public static int getRedstoneSignalFromContainer(Container container) {
        if (container == null) return 0;
        float fill = 0.0F;
        for (int i = 0; i < container.getContainerSize(); i++) {
            ItemStack s = container.getItem(i);
            if (!s.isEmpty()) fill += s.getCount() / (float) container.getMaxStackSize(s);
        }
        fill /= container.getContainerSize();
        return (int) Math.floor(fill * 14.0F) + (fill > 0 ? 1 : 0);
    }

    // SRG names of the older overrides.
    public boolean m_6875_(Player player) { return stillValid(player); }
    public ItemStack m_7648_(Player player, int index) { return quickMoveStack(player, index); }
    public void m_38946_() { broadcastChanges(); }
    public ItemStack m_142621_() { return getCarried(); }
    public void m_142503_(ItemStack stack) { setCarried(stack); }
}
