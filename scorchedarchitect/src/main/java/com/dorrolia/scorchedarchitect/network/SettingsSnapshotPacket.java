/*
 * Sends settings state to a client: a request id, whether the values may be edited, a message of
 * up to 512 characters, and the settings map in the format SettingsRequestPacket defines. handle
 * queues the work, then runs ClientSettingsPackets.accept on the client side only, through
 * ClientDispatch.
 */
package com.dorrolia.scorchedarchitect.network;

import com.dorrolia.scorchedarchitect.client.ClientSettingsPackets;
import com.dorrolia.scorchedarchitect.port.ClientDispatch;

import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record SettingsSnapshotPacket(int id, boolean editable, String message,
        Map<String, String> values) {
    public static void encode(SettingsSnapshotPacket p, FriendlyByteBuf b) {
        b.writeVarInt(p.id);
        b.writeBoolean(p.editable);
        b.writeUtf(p.message, 512);
        SettingsRequestPacket.write(b, p.values);
    }

    public static SettingsSnapshotPacket decode(FriendlyByteBuf b) {
        return new SettingsSnapshotPacket(b.readVarInt(), b.readBoolean(),
                b.readUtf(512), SettingsRequestPacket.read(b));
    }

    public static void handle(SettingsSnapshotPacket p,
            Supplier<IPayloadContext> context) {
        IPayloadContext c = context.get();
        // ClientSettingsPackets is named only inside the innermost lambda; this handler never
        // calls it directly.
        c.enqueueWork(() -> ClientDispatch.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientSettingsPackets.accept(p)));
    }
}
