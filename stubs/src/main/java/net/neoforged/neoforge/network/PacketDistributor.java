// Stand-in for NeoForge's net.neoforged.neoforge.network.PacketDistributor, written from the mod's callers.
package net.neoforged.neoforge.network;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

/** Sends payloads from the server to clients. */
public final class PacketDistributor {
    private PacketDistributor() {
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        NetworkRegistry.sendToClient(player, payload);
        for (CustomPacketPayload more : payloads) NetworkRegistry.sendToClient(player, more);
    }

    /** Sends to every connected player in the entity's level, other than the entity itself. */
    public static void sendToPlayersTrackingEntity(Entity entity, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        for (ServerPlayer player : NetworkRegistry.connectedPlayers()) {
            if (player != entity && player.level() == entity.level()) {
                sendToPlayer(player, payload, payloads);
            }
        }
    }
}
