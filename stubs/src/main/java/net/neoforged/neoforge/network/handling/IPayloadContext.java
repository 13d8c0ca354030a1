// Stand-in for NeoForge's net.neoforged.neoforge.network.handling.IPayloadContext, written from the mod's callers.
package net.neoforged.neoforge.network.handling;

import java.util.concurrent.CompletableFuture;

import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.world.entity.player.Player;

/** Where a received payload came from: its direction and the receiving side's player. */
public interface IPayloadContext {
    /** On the server, the sending player; on the client, the local player. */
    Player player();

    PacketFlow flow();

    /** Runs work on the receiving side's main thread. */
    CompletableFuture<Void> enqueueWork(Runnable task);
}
