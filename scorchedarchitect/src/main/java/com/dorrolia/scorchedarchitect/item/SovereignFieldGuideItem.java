/*
 * Implements a single-stack item that opens the construction guide screen on the client when used
 * and otherwise does nothing.
 */
package com.dorrolia.scorchedarchitect.item;

import com.dorrolia.scorchedarchitect.client.SovereignConstructionGuide;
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

public final class SovereignFieldGuideItem extends Item {
    public SovereignFieldGuideItem() {
        super(PortItems.properties("sovereign_field_guide").stacksTo(1).fireResistant());
    }
    @Override
    public Component getName(ItemStack stack) {
        // A fixed literal name, shown the same in every language.
        return Component.literal("Field Guide to the Scorched Horizon");
    }
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        // Only the client opens the screen; the server side just returns success.
        if (level.isClientSide()) {
            // The guide is reached only through the nested lambda that is run for the client side.
            PortDispatch.runOn(Dist.CLIENT,
                () -> () -> SovereignConstructionGuide.open());
        }
        // Success is returned on both sides, whether or not a screen opened.
        return InteractionResult.SUCCESS;
    }
}
