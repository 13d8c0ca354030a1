// Stand-in for Minecraft's net.minecraft.world.inventory.CraftingMenu, written from the mod's callers.
package net.minecraft.world.inventory;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.RecipeType;

/** A crafting table: a 3x3 grid, a result slot, then the player's inventory. */
public class CraftingMenu extends AbstractContainerMenu {
    private final TransientCraftingContainer craftSlots = new TransientCraftingContainer(this, 3, 3);
    private final SimpleContainer resultSlots = new SimpleContainer(1);
    private final ContainerLevelAccess access;
    private final Player player;

    public CraftingMenu(int containerId, Inventory inventory) { this(containerId, inventory, ContainerLevelAccess.NULL); }
    public CraftingMenu(int containerId, Inventory inventory, ContainerLevelAccess access) {
        super(MenuType.CRAFTING, containerId);
        this.access = access;
        this.player = inventory.player;
        addSlot(new ResultSlot(player, craftSlots, resultSlots, 0, 124, 35));
        for (int row = 0; row < 3; row++) for (int col = 0; col < 3; col++) addSlot(new Slot(craftSlots, col + row * 3, 30 + col * 18, 17 + row * 18));
        addStandardInventorySlots(inventory, 8, 84);
    }

    /**
     * Always true here; Minecraft requires a crafting table at the position and the player within
     * reach.
     */
    @Override public boolean stillValid(Player player) { return true; }

    /** On the server, the result slot shows what the loaded crafting recipes make of the grid. */
    @Override
    public void slotsChanged(net.minecraft.world.Container container) {
        access.execute((level, pos) -> {
            if (!(level instanceof net.minecraft.server.level.ServerLevel server)) return;
            CraftingInput input = craftSlots.asCraftInput();
            // Unlike Minecraft, no slot update is sent to the player here.
            resultSlots.setItem(0, server.recipeAccess().getRecipeFor(RecipeType.CRAFTING, input, level)
                    .map(recipe -> recipe.value().assemble(input, level.registryAccess())).orElse(ItemStack.EMPTY));
        });
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack copy = stack.copy();
        if (index < 10 ? !moveItemStackTo(stack, 10, 46, true) : !moveItemStackTo(stack, 1, 10, false)) return ItemStack.EMPTY;
        if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY); else slot.setChanged();
        if (index == 0) slot.onTake(player, copy);
        return copy;
    }

    @Override
    public void removed(Player player) {
        super.removed(player);
        // Grid items go back even with ContainerLevelAccess.NULL; Minecraft returns them only
        // through access.execute.
        for (int i = 0; i < craftSlots.getContainerSize(); i++) {
            ItemStack s = craftSlots.removeItemNoUpdate(i);
            if (!s.isEmpty()) player.getInventory().placeItemBackInInventory(s);
        }
    }
}
