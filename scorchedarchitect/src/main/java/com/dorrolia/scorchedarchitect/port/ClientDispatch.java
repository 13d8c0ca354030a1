package com.dorrolia.scorchedarchitect.port;

import com.dorrolia.scorchedarchitect.network.PortDispatch;

import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.neoforged.api.distmarker.Dist;

/** The old dist-executor and client-message calls, on the current host API. */
public final class ClientDispatch {
    private ClientDispatch() {}

    /** Same as PortDispatch.runOn: the supplier is only called on a matching dist. */
    public static void unsafeRunWhenOn(Dist dist, Supplier<Runnable> task) {
        PortDispatch.runOn(dist, task);
    }

    /** An overlay message shows above the hotbar; otherwise it goes to chat. */
    public static void message(Player player, Component message, boolean overlay) {
        if (overlay) player.sendOverlayMessage(message);
        else player.sendSystemMessage(message);
    }
}
