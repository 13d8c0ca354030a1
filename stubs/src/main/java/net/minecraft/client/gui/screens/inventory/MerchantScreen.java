// Stand-in for Minecraft's net.minecraft.client.gui.screens.inventory.MerchantScreen, written from the mod's callers.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.MerchantMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.item.trading.MerchantOffer;

/**
 * The trade screen: one button per offer (up to seven), showing what it costs and gives; pressing one
 * selects it and moves its costs into the payment slots, here and on the server.
 */
public class MerchantScreen extends AbstractContainerScreen<MerchantMenu> {
    /**
     * Only the first seven offers ever get a button; the game's trade list scrolls to reach offers
     * past the seventh, which this stub cannot do.
     */
    private final Button[] tradeOfferButtons = new Button[7];
    private int shopItem = -1;

    public MerchantScreen(MerchantMenu menu, Inventory inventory, Component title) { super(menu, inventory, title, 276, 166); }

    @Override protected void init() {
        super.init();
        for (int i = 0; i < tradeOfferButtons.length; i++) {
            int index = i;
            tradeOfferButtons[i] = addRenderableWidget(Button.builder(Component.empty(), b -> {
                shopItem = index;
                menu.setSelectionHint(shopItem);
                menu.tryMoveItems(shopItem);
                minecraft.getConnection().selectTrade(shopItem);
            })
                    .pos(leftPos + 5, topPos + 18 + i * 20).width(88).build());
        }
    }

    @Override public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        var offers = menu.getOffers();
        for (int i = 0; i < tradeOfferButtons.length; i++) {
            tradeOfferButtons[i].visible = i < offers.size();
            // Offers are shown here as text; the game's buttons draw the item icons instead and
            // mark sold-out offers.
            if (i < offers.size()) tradeOfferButtons[i].setMessage(describe(offers.get(i)).append(i == shopItem ? " (selected)" : ""));
        }
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        extractTooltip(graphics, mouseX, mouseY);
    }

    private static MutableComponent describe(MerchantOffer offer) {
        MutableComponent text = stack(offer.getCostA());
        if (!offer.getCostB().isEmpty()) text.append(" + ").append(stack(offer.getCostB()));
        return text.append(" -> ").append(stack(offer.getResult()));
    }

    /** "N name", with a book's stored enchantments as its tooltip names them. */
    private static MutableComponent stack(ItemStack stack) {
        MutableComponent text = Component.literal(stack.getCount() + " ").append(stack.getHoverName());
        ItemEnchantments stored = stack.getOrDefault(DataComponents.STORED_ENCHANTMENTS, ItemEnchantments.EMPTY);
        for (var enchantment : stored.keySet()) {
            text.append(" (").append(enchantment.value().description()).append(" " + stored.getLevel(enchantment) + ")");
        }
        return text;
    }
}
