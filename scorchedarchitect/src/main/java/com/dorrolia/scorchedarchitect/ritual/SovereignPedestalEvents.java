/*
 * Routes server-side world events to the sovereign ritual classes. A main-hand right click on a
 * block first tries the alchemy menu and then that level's pedestal ledger. After each server
 * level's tick, its ledger's tick runs.
 */
package com.dorrolia.scorchedarchitect.ritual;

import net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

@EventBusSubscriber(modid = "scorchedarchitect")
public final class SovereignPedestalEvents {

    /** Lowest priority so that other right-click handlers run first. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void use(PlayerInteractEvent.RightClickBlock e) {
        // Off-hand clicks, client-side players and shift-clicks are ignored, so sneaking keeps
        // normal item use and placement.
        if (e.getHand() != InteractionHand.MAIN_HAND || !(e.getEntity() instanceof ServerPlayer player) || player.isShiftKeyDown()) return;
        ServerLevel level = player.level();
        if (SovereignAlchemyMenu.open(player, e.getPos())
                || SovereignPedestalLedger.get(level).open(player, e.getPos())) {
            e.setCancellationResult(InteractionResult.SUCCESS);
            e.setCanceled(true);
            // Cancelling stops the held item from placing a block. Resending the neighbour on the
            // clicked face lets the client drop any block it showed there in advance.
            player.connection.send(new ClientboundBlockUpdatePacket(level, e.getPos().relative(e.getFace())));
        }
    }

    @SubscribeEvent
    public static void tick(LevelTickEvent.Post e) {
        // Each server level has its own ledger, and it is ticked once per level tick.
        if (e.getLevel() instanceof ServerLevel level) SovereignPedestalLedger.get(level).tick();
    }
}
