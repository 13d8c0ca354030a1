// Stand-in for Minecraft's net.minecraft.world.inventory.MerchantMenu, written from the mod's callers.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.MerchantOffers;

/** Trading with a merchant: its offers (the client's copy gets them from the offers packet) and the player's inventory. */
public class MerchantMenu extends AbstractContainerMenu {
    private MerchantOffers offers;

    public MerchantMenu(int containerId, Inventory inventory) { this(containerId, inventory, new MerchantOffers()); }
    public MerchantMenu(int containerId, Inventory inventory, MerchantOffers offers) {
        super(MenuType.MERCHANT, containerId);
        this.offers = offers;
        addStandardInventorySlots(inventory, 108, 84);
    }

    public MerchantOffers getOffers() { return offers; }
    public void setOffers(MerchantOffers offers) { this.offers = offers; }

    @Override public boolean stillValid(Player player) { return true; }
    @Override public ItemStack quickMoveStack(Player player, int index) { return ItemStack.EMPTY; }
}
