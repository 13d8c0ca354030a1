/*
 * Intercepts block right-clicks at the highest priority. When Astronomy.memoryBed reports the
 * clicked position, the event is cancelled with SUCCESS so later handlers and normal bed use never
 * run. Only a server-side player is then passed to Astronomy.rest.
 */
package com.dorrolia.scorchedarchitect.world;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/** Routes right-clicks on memory beds to the astronomy rest handler instead of normal bed use. */
@EventBusSubscriber(modid = "scorchedarchitect")
public final class MemoryBedEvents {
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void use(PlayerInteractEvent.RightClickBlock e) {
        Player player = e.getEntity();
        if (!Astronomy.memoryBed(player.level(), e.getPos())) return;
        // The result must be set before cancelling so the interaction reports success rather than
        // a pass.
        e.setCancellationResult(InteractionResult.SUCCESS);
        e.setCanceled(true);
        // On the client, cancelling is all that happens.
        if (player instanceof ServerPlayer sp) Astronomy.rest(sp, e.getPos());
    }
}
