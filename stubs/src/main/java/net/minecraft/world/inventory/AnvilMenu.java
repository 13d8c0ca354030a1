// Stand-in for Minecraft's net.minecraft.world.inventory.AnvilMenu, written from the mod's callers.
package net.minecraft.world.inventory;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.ItemEnchantments;

/** An anvil: two inputs and a result, then the player's inventory; the result costs levels. */
public class AnvilMenu extends AbstractContainerMenu {
    private final SimpleContainer inputSlots = new SimpleContainer(2) {
        @Override public void setChanged() { slotsChanged(this); }
    };
    private final SimpleContainer resultSlots = new SimpleContainer(1);
    private final ContainerLevelAccess access;
    private final DataSlot cost = addDataSlot(DataSlot.forContainer(new SimpleContainerData(1), 0));

    public AnvilMenu(int containerId, Inventory inventory) { this(containerId, inventory, ContainerLevelAccess.NULL); }

    public AnvilMenu(int containerId, Inventory inventory, ContainerLevelAccess access) {
        super(MenuType.ANVIL, containerId);
        this.access = access;
        addSlot(new Slot(inputSlots, 0, 27, 47));
        addSlot(new Slot(inputSlots, 1, 76, 47));
        addSlot(new Slot(resultSlots, 0, 134, 47) {
            @Override public boolean mayPlace(ItemStack stack) { return false; }
            @Override public boolean mayPickup(Player player) {
                return (player.hasInfiniteMaterials() || player.experienceLevel >= cost.get()) && cost.get() > 0;
            }
            @Override public void onTake(Player player, ItemStack stack) {
                // Unlike Minecraft, taking the result never damages or breaks the anvil.
                if (!player.hasInfiniteMaterials()) player.giveExperienceLevels(-cost.get());
                inputSlots.setItem(0, ItemStack.EMPTY);
                inputSlots.setItem(1, ItemStack.EMPTY);
                cost.set(0);
            }
        });
        addStandardInventorySlots(inventory, 8, 84);
    }

    /** The level cost of the result, 0 when there is none. */
    public int getCost() { return cost.get(); }

    @Override public void slotsChanged(Container container) {
        if (container == inputSlots) createResult();
    }

    /**
     * The result of the inputs: the left item with the right one's enchantments (an enchanted book's
     * stored ones, or those of the same item) added where they fit, a level each; equal levels go one
     * up, to the enchantment's highest. Nothing added leaves no result.
     */
    public void createResult() {
        ItemStack left = inputSlots.getItem(0), right = inputSlots.getItem(1);
        ItemStack result = ItemStack.EMPTY;
        int price = 0;
        // Unlike Minecraft's anvil, there is no repair, renaming, prior-work penalty or cost cap
        // here; the price is just the sum of the new levels written.
        if (!left.isEmpty() && (right.is(Items.ENCHANTED_BOOK) || !right.isEmpty() && right.is(left.getItem()))) {
            result = left.copy();
            DataComponentType<ItemEnchantments> type = left.is(Items.ENCHANTED_BOOK) ? DataComponents.STORED_ENCHANTMENTS : DataComponents.ENCHANTMENTS;
            ItemEnchantments.Mutable enchantments = new ItemEnchantments.Mutable(result.getOrDefault(type, ItemEnchantments.EMPTY));
            ItemEnchantments adding = right.getOrDefault(right.is(Items.ENCHANTED_BOOK) ? DataComponents.STORED_ENCHANTMENTS : DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY);
            for (Holder<Enchantment> enchantment : adding.keySet()) {
                if (!left.is(Items.ENCHANTED_BOOK) && !enchantment.value().canEnchant(left)) continue;
                int level = adding.getLevel(enchantment), current = enchantments.getLevel(enchantment);
                int next = Math.min(current == level ? level + 1 : Math.max(current, level), enchantment.value().getMaxLevel());
                if (next == current) continue;
                enchantments.set(enchantment, next);
                price += next;
            }
            result.set(type, enchantments.toImmutable());
        }
        resultSlots.setItem(0, price > 0 ? result : ItemStack.EMPTY);
        cost.set(price);
        broadcastChanges();
    }

    /** Closing gives the inputs back. */
    @Override public void removed(Player player) {
        super.removed(player);
        access.execute((level, pos) -> {
            for (int i = 0; i < 2; i++) player.getInventory().placeItemBackInInventory(inputSlots.removeItemNoUpdate(i));
        });
    }

    /**
     * Always true here; Minecraft checks that the anvil block is still there and the player is in
     * reach.
     */
    @Override public boolean stillValid(Player player) { return true; }
    /**
     * Shift-clicking moves nothing here, unlike Minecraft's anvil.
     */
    @Override public ItemStack quickMoveStack(Player player, int index) { return ItemStack.EMPTY; }
}
