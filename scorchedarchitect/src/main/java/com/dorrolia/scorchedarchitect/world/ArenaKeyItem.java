/*
 * A single-stack, fire-resistant epic item that sends the player out of the arena when used there,
 * and into it anywhere else. Travel and the 40-tick cooldown happen only for the server-side
 * player; both sides return the same success result.
 */
package com.dorrolia.scorchedarchitect.world;

import com.dorrolia.scorchedarchitect.port.PortItems;
import com.dorrolia.scorchedarchitect.port.PortUse;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.Level;

public final class ArenaKeyItem extends Item {
    public ArenaKeyItem() {
        super(PortItems.properties("ashen_gate_key").stacksTo(1)
                .fireResistant().rarity(Rarity.EPIC));
    }
    @Override public InteractionResult use(Level level, Player player, InteractionHand hand) {
        if (player instanceof ServerPlayer serverPlayer) {
            if (level.dimension().equals(WorldContent.ARENA)) ArenaTravel.leave(serverPlayer);
            else ArenaTravel.enter(serverPlayer);
            // The cooldown applies to this item's default stack for 40 game ticks.
            serverPlayer.getCooldowns().addCooldown(getDefaultInstance(), 40);
        }
        return PortUse.sidedSuccess(player.getItemInHand(hand), level.isClientSide());
    }
}
