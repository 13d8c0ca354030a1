/*
 * Carries an action code and a value from client to server, where handle passes them with the
 * sending player to VoyageJournal.action.
 */
package com.dorrolia.scorchedarchitect.network;

import com.dorrolia.scorchedarchitect.world.VoyageJournal;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record AtlasActionPacket(int action, int value) {
    public static void encode(AtlasActionPacket p, FriendlyByteBuf b) {
        b.writeVarInt(p.action);
        b.writeVarInt(p.value);
    }

    public static AtlasActionPacket decode(FriendlyByteBuf b) {
        return new AtlasActionPacket(b.readVarInt(), b.readVarInt());
    }

    public static void handle(AtlasActionPacket p, Supplier<IPayloadContext> c) {
        // The player is resolved inside the queued work, and packets whose sender is not a
        // ServerPlayer are ignored.
        c.get().enqueueWork(() -> {
            ServerPlayer player = c.get().player() instanceof ServerPlayer sp ? sp : null;
            if (player != null) VoyageJournal.action(player, p.action, p.value);
        });
    }
}
