/*
 * Sends a build request from a client to the server. The anchor position, turn value and stop flag
 * pass unchanged to SovereignAutoBuilder.request for the sending player.
 */
package com.dorrolia.scorchedarchitect.network;

import com.dorrolia.scorchedarchitect.ritual.SovereignAutoBuilder;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record GuideBuildPacket(BlockPos anchor, int turn, boolean stop) {
    public static void encode(GuideBuildPacket packet, FriendlyByteBuf buffer) {
        buffer.writeBlockPos(packet.anchor);
        // The turn is written as one byte and read unsigned, so values outside 0..255 wrap. No
        // range check happens in this packet.
        buffer.writeByte(packet.turn);
        buffer.writeBoolean(packet.stop);
    }

    public static GuideBuildPacket decode(FriendlyByteBuf buffer) {
        return new GuideBuildPacket(buffer.readBlockPos(), buffer.readUnsignedByte(), buffer.readBoolean());
    }

    public static void handle(GuideBuildPacket packet, Supplier<IPayloadContext> context) {
        IPayloadContext payload = context.get();
        payload.enqueueWork(() -> {
            ServerPlayer player = PortDispatch.sender(payload);
            // Skipped when the context has no ServerPlayer. No bounds on anchor or turn are
            // applied here before request.
            if (player != null) SovereignAutoBuilder.request(player, packet.anchor, packet.turn, packet.stop);
        });
    }
}
