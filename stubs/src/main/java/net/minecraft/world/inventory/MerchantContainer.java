// Stand-in for Minecraft's net.minecraft.world.inventory.MerchantContainer, written for the host's trading.
package net.minecraft.world.inventory;

import java.util.function.Supplier;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;

/** A trade's slots: two payments, then the result of the offer they satisfy (either way round), the chosen offer first. */
public class MerchantContainer extends SimpleContainer {
    private final Supplier<MerchantOffers> offers;
    private MerchantOffer activeOffer;
    private int selectionHint = -1;

    public MerchantContainer(Supplier<MerchantOffers> offers) {
        super(3);
        this.offers = offers;
    }

    public MerchantOffer getActiveOffer() { return activeOffer; }

    public void setSelectionHint(int index) {
        selectionHint = index;
        updateSellItem();
    }

    @Override public void setChanged() { updateSellItem(); }

    public void updateSellItem() {
        ItemStack a = getItem(0), b = getItem(1);
        if (a.isEmpty()) { a = b; b = ItemStack.EMPTY; }
        activeOffer = a.isEmpty() ? null : offers.get().getRecipeFor(a, b, selectionHint);
        if (activeOffer == null && !a.isEmpty()) activeOffer = offers.get().getRecipeFor(b, a, selectionHint);
        getItems().set(2, activeOffer == null ? ItemStack.EMPTY : activeOffer.assemble());
    }
}
