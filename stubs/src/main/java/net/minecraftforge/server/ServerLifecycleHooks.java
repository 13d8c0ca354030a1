// Stand-in for Forge's net.minecraftforge.server.ServerLifecycleHooks, written from the mod's callers.
package net.minecraftforge.server;

import net.minecraft.server.MinecraftServer;

/** The running server, as NeoForge's ServerLifecycleHooks tracks it. */
public final class ServerLifecycleHooks {
    private ServerLifecycleHooks() {
    }

    public static MinecraftServer getCurrentServer() {
        return net.neoforged.neoforge.server.ServerLifecycleHooks.getCurrentServer();
    }
}
