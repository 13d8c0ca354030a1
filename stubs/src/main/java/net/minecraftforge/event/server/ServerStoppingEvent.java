// Stand-in for Forge's net.minecraftforge.event.server.ServerStoppingEvent, written from the mod's callers.
package net.minecraftforge.event.server;

import net.minecraft.server.MinecraftServer;

/** Forge's name for NeoForge's ServerStoppingEvent. */
public class ServerStoppingEvent extends net.neoforged.neoforge.event.server.ServerStoppingEvent {
    public ServerStoppingEvent(MinecraftServer server) {
        super(server);
    }
}
