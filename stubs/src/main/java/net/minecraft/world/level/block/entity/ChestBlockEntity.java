// Stand-in for Minecraft's net.minecraft.world.level.block.entity.ChestBlockEntity, written from the mod's callers.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

public class ChestBlockEntity extends RandomizableContainerBlockEntity {
    /**
     * Nothing here saves or loads these items.
     */
    private NonNullList<ItemStack> items = NonNullList.withSize(27, ItemStack.EMPTY);

    /**
     * The type here is null, not the chest's BlockEntityType as in Minecraft.
     */
    public ChestBlockEntity(BlockPos pos, BlockState state) { super(null, pos, state); }

    @Override public int getContainerSize() { return 27; }
    @Override protected Component getDefaultName() { return Component.translatable("container.chest"); }
    @Override protected NonNullList<ItemStack> getItems() { return items; }
    @Override protected void setItems(NonNullList<ItemStack> items) { this.items = items; }
    @Override protected AbstractContainerMenu createMenu(int id, Inventory inventory) { return ChestMenu.threeRows(id, inventory, this); }

    public void m_6211_() { clearContent(); }
    public void m_6836_(int slot, ItemStack stack) { setItem(slot, stack); }
    public ItemStack m_8020_(int slot) { return getItem(slot); }
}
