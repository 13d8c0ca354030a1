/*
 * Defines an item that stacks to one and resists fire, whose use opens the journal observation
 * screen on the client and reports success on both sides.
 */
package com.dorrolia.scorchedarchitect.item;

import com.dorrolia.scorchedarchitect.client.ObservationScreen;
import com.dorrolia.scorchedarchitect.network.PortDispatch;
import com.dorrolia.scorchedarchitect.port.PortItems;

import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.api.distmarker.Dist;

public final class AstronomyJournalItem extends Item {
    public AstronomyJournalItem() {
        super(PortItems.properties("astronomy_journal").stacksTo(1).fireResistant());
    }

    @Override
    public Component getName(ItemStack stack) {
        // The name is a fixed literal rather than a translation key.
        return Component.literal("Astronomy Journal");
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        // Only the client side opens the screen; the nested supplier is handed to PortDispatch and
        // the server just returns success.
        if (level.isClientSide()) {
            PortDispatch.runOn(Dist.CLIENT,
                    () -> () -> ObservationScreen.journal());
        }
        return InteractionResult.SUCCESS;
    }
}
