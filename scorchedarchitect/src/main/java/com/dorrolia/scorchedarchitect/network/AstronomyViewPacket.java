/*
 * Ships an NBT compound from server to client, where handle queues ObservationScreen.accept for
 * the client dist.
 */
package com.dorrolia.scorchedarchitect.network;

import com.dorrolia.scorchedarchitect.client.ObservationScreen;

import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record AstronomyViewPacket(CompoundTag data) {
    public static void encode(AstronomyViewPacket packet,
            FriendlyByteBuf buffer) {
        buffer.writeNbt(packet.data);
    }

    public static AstronomyViewPacket decode(FriendlyByteBuf buffer) {
        // readNbt can yield null, so an empty compound is substituted and ObservationScreen.accept
        // never receives null from a decoded packet.
        CompoundTag data = buffer.readNbt();
        return new AstronomyViewPacket(
                data == null ? new CompoundTag() : data);
    }

    public static void handle(AstronomyViewPacket packet,
            Supplier<IPayloadContext> context) {
        // The nested supplier keeps the ObservationScreen reference inside the innermost lambda.
        context.get().enqueueWork(() -> PortDispatch.runOn(Dist.CLIENT,
                () -> () -> ObservationScreen.accept(packet.data)));
    }
}
