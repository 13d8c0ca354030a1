// Stand-in for Minecraft's net.minecraft.world.level.block.entity.BaseContainerBlockEntity, written from the mod's callers.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.network.chat.Component;
import net.minecraft.world.Container;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

/** A block entity holding a list of stacks, with a menu. */
public abstract class BaseContainerBlockEntity extends BlockEntity implements Container, MenuProvider {
    private Component name;

    protected BaseContainerBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) { super(type, pos, state); }

    protected abstract Component getDefaultName();
    protected abstract NonNullList<ItemStack> getItems();
    protected abstract void setItems(NonNullList<ItemStack> items);
    protected abstract AbstractContainerMenu createMenu(int id, Inventory inventory);

    public Component getName() { return name != null ? name : getDefaultName(); }
    public void setCustomName(Component name) { this.name = name; }
    @Override public Component getDisplayName() { return getName(); }
    /**
     * Always true here; Minecraft checks the container's lock and can refuse.
     */
    public boolean canOpen(Player player) { return true; }
    @Override public AbstractContainerMenu createMenu(int id, Inventory inventory, Player player) {
        return canOpen(player) ? createMenu(id, inventory) : null;
    }

    @Override public boolean isEmpty() {
        for (ItemStack s : getItems()) if (!s.isEmpty()) return false;
        return true;
    }
    @Override public ItemStack getItem(int slot) { return getItems().get(slot); }
    @Override public ItemStack removeItem(int slot, int count) {
        ItemStack s = getItems().get(slot);
        if (s.isEmpty() || count <= 0) return ItemStack.EMPTY;
        ItemStack split = s.split(count);
        if (!split.isEmpty()) setChanged();
        return split;
    }
    @Override public ItemStack removeItemNoUpdate(int slot) {
        ItemStack s = getItems().get(slot);
        getItems().set(slot, ItemStack.EMPTY);
        return s;
    }
    @Override public void setItem(int slot, ItemStack stack) {
        // Minecraft also trims the stack to the container's maximum stack size; this stub stores
        // it as given.
        getItems().set(slot, stack);
        setChanged();
    }
    @Override public boolean stillValid(Player player) {
        // Fixed 8-block reach here, where Minecraft uses the player's block interaction range.
        return level != null && level.getBlockEntity(worldPosition) == this
            && player.distanceToSqr(worldPosition.getX() + 0.5, worldPosition.getY() + 0.5, worldPosition.getZ() + 0.5) <= 64.0;
    }
    @Override public void clearContent() { getItems().clear(); }
}
