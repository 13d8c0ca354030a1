/*
 * Carries a token and a dimension in either direction. handle branches on the flow, so one record
 * serves both the server's ItemRitualService.ready call and the client's arrival handoff.
 */
package com.dorrolia.scorchedarchitect.network;

import com.dorrolia.scorchedarchitect.client.ArrivalHandoff;
import com.dorrolia.scorchedarchitect.combat.ItemRitualService;
import com.dorrolia.scorchedarchitect.port.ClientDispatch;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record ArrivalReadyPacket(UUID token, Identifier dimension) {

    public static void encode(ArrivalReadyPacket p, FriendlyByteBuf b) {
        b.writeUUID(p.token);
        b.writeIdentifier(p.dimension);
    }

    public static ArrivalReadyPacket decode(FriendlyByteBuf b) {
        return new ArrivalReadyPacket(b.readUUID(), b.readIdentifier());
    }

    /**
     * Both branches run their call inside enqueueWork.
     */
    public static void handle(ArrivalReadyPacket p, Supplier<IPayloadContext> context) {
        IPayloadContext c = context.get();
        if (c.flow().isServerbound()) {
            // A serverbound packet whose sender is not a ServerPlayer is dropped without any work
            // being queued.
            ServerPlayer sender = c.player() instanceof ServerPlayer sp ? sp : null;
            if (sender != null) c.enqueueWork(() -> ItemRitualService.ready(sender, p));
        } else {
            // Clientbound packets run ArrivalHandoff.accept through ClientDispatch on Dist.CLIENT.
            c.enqueueWork(() -> ClientDispatch.unsafeRunWhenOn(Dist.CLIENT,
                    () -> () -> ArrivalHandoff.accept(p)));
        }
    }
}
