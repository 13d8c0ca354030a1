// Stand-in for Minecraft's net.minecraft.world.inventory.MerchantMenu, written from the mod's callers.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;

/**
 * Trading with a merchant: its offers (the client's copy gets them from the offers packet), two
 * payment slots and the result, then the player's inventory.
 */
public class MerchantMenu extends AbstractContainerMenu {
    private MerchantOffers offers;
    private final MerchantContainer tradeContainer = new MerchantContainer(this::getOffers);

    public MerchantMenu(int containerId, Inventory inventory) { this(containerId, inventory, new MerchantOffers()); }
    public MerchantMenu(int containerId, Inventory inventory, MerchantOffers offers) {
        super(MenuType.MERCHANT, containerId);
        this.offers = offers;
        addSlot(new Slot(tradeContainer, 0, 136, 37));
        addSlot(new Slot(tradeContainer, 1, 162, 37));
        addSlot(new Slot(tradeContainer, 2, 220, 37) {
            @Override public boolean mayPlace(ItemStack stack) { return false; }
            /** Taking the result pays the offer's costs out of the payment slots and counts a use. */
            @Override public void onTake(Player player, ItemStack stack) {
                MerchantOffer offer = tradeContainer.getActiveOffer();
                ItemStack a = tradeContainer.getItem(0), b = tradeContainer.getItem(1);
                if (offer != null && (offer.take(a, b) || offer.take(b, a))) {
                    offer.increaseUses();
                    tradeContainer.setItem(0, a);
                    tradeContainer.setItem(1, b);
                }
                super.onTake(player, stack);
            }
        });
        addStandardInventorySlots(inventory, 108, 84);
    }

    public MerchantOffers getOffers() { return offers; }
    public void setOffers(MerchantOffers offers) { this.offers = offers; }

    public void setSelectionHint(int index) { tradeContainer.setSelectionHint(index); }

    /**
     * Choosing offer N: what lies in the payment slots goes back to the inventory; if they are then
     * empty, stacks of the offer's costs move from the inventory into them.
     */
    public void tryMoveItems(int index) {
        if (index < 0 || index >= offers.size()) return;
        for (int i = 0; i < 2; i++) {
            ItemStack here = tradeContainer.getItem(i);
            if (here.isEmpty()) continue;
            if (!moveItemStackTo(here, 3, 39, true)) return;
            tradeContainer.setItem(i, here);
        }
        if (!tradeContainer.getItem(0).isEmpty() || !tradeContainer.getItem(1).isEmpty()) return;
        moveFromInventoryToPaymentSlot(0, offers.get(index).getCostA());
        moveFromInventoryToPaymentSlot(1, offers.get(index).getCostB());
    }

    /** Gathers the cost's item from the inventory into the payment slot, up to a full stack. */
    private void moveFromInventoryToPaymentSlot(int paymentSlot, ItemStack cost) {
        if (cost.isEmpty()) return;
        for (int i = 3; i < 39; i++) {
            ItemStack stack = slots.get(i).getItem(), here = tradeContainer.getItem(paymentSlot);
            if (stack.isEmpty() || !ItemStack.isSameItem(stack, cost) || !here.isEmpty() && !ItemStack.isSameItemSameComponents(stack, here)) continue;
            int n = Math.min(stack.getMaxStackSize() - here.getCount(), stack.getCount());
            ItemStack moved = stack.copyWithCount(here.getCount() + n);
            stack.shrink(n);
            tradeContainer.setItem(paymentSlot, moved);
            if (moved.getCount() >= moved.getMaxStackSize()) break;
        }
    }

    /** Closing gives the payment back (the server's menu; the client's copy only mirrors it). */
    @Override public void removed(Player player) {
        super.removed(player);
        if (player.level().isClientSide()) return;
        for (int i = 0; i < 2; i++) player.getInventory().placeItemBackInInventory(tradeContainer.removeItemNoUpdate(i));
    }

    @Override public boolean stillValid(Player player) { return true; }
    @Override public ItemStack quickMoveStack(Player player, int index) { return ItemStack.EMPTY; }
}
