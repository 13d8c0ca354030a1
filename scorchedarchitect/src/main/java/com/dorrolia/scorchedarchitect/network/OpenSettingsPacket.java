/*
 * Opens the client settings screen from a packet with no body: encode writes no bytes and decode
 * reads none, so both sides agree on an empty payload.
 */
package com.dorrolia.scorchedarchitect.network;

import com.dorrolia.scorchedarchitect.client.ClientSettingsPackets;
import com.dorrolia.scorchedarchitect.port.ClientDispatch;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Sent by /architect settings; the client opens the settings screen. It carries no data. */
public record OpenSettingsPacket() {
    public static void encode(OpenSettingsPacket p, FriendlyByteBuf b) {
    }

    public static OpenSettingsPacket decode(FriendlyByteBuf b) {
        return new OpenSettingsPacket();
    }

    public static void handle(OpenSettingsPacket p, Supplier<IPayloadContext> context) {
        // enqueueWork runs the task on the main thread, and the client-only supplier is called
        // only on the client dist.
        context.get().enqueueWork(() -> ClientDispatch.unsafeRunWhenOn(Dist.CLIENT,
                () -> ClientSettingsPackets::open));
    }
}
