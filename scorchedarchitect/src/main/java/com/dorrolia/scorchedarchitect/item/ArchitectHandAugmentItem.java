/*
 * Defines a single-stack, fire-resistant book item tied to one Hand utility index. Its registry
 * id, display name, tooltip instruction and passive bonus all come from HandCatalog at that index.
 * Using it leaves the stack untouched and only shows the server player a reminder to install it at
 * the Sanctum lodestones.
 */
package com.dorrolia.scorchedarchitect.item;

import com.dorrolia.scorchedarchitect.core.HandCatalog;
import com.dorrolia.scorchedarchitect.port.PortItems;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.Level;

/** A hand augment book. No boss-victory requirement; install with the
 *  Hand at the Sanctum lodestones. */
public final class ArchitectHandAugmentItem extends Item {

    /**
     * Index into HandCatalog, fixed at construction; the registry id, name, tooltip and passive
     * bonus all read the same index, so each registered instance stands for one utility.
     */
    private final int utility;

    public ArchitectHandAugmentItem(int utility) {
        super(PortItems.properties("hand_augment_" + HandCatalog.get(utility).id())
                .stacksTo(1).fireResistant().rarity(Rarity.EPIC));
        this.utility = utility;
    }

    public int utility() {
        return utility;
    }

    @Override
    public Component getName(ItemStack stack) {
        return Component.literal(HandCatalog.get(utility).name() + " - Hand Augment");
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        player.getItemInHand(hand);
        // Only the server player gets the overlay text; broadcastChanges then resyncs the
        // inventory menu to the client.
        if (player instanceof ServerPlayer sp) {
            sp.sendOverlayMessage(Component.literal(
                    "Combine this book with the Architect's Hand at the Sanctum lodestones."));
            sp.inventoryMenu.broadcastChanges();
        }
        return InteractionResult.SUCCESS;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
                                Consumer<Component> lines, TooltipFlag flag) {
        // The passive value is printed with a trailing V, so a passive of 3 reads "Passive bonus:
        // 3 V."
        lines.accept(Component.literal(HandCatalog.get(utility).instruction()
                        + " Passive bonus: " + HandCatalog.passive(utility)
                        + " V. Active after installation while the Hand is carried; toggle in the Hand menu.")
                .withStyle(ChatFormatting.GOLD));
        lines.accept(Component.literal(
                "Install with the Hand at the Sanctum lodestones. No boss-victory requirement.")
                .withStyle(ChatFormatting.GRAY));
    }
}
