/*
 * Carries an NBT compound to the client and hands it to StarwireCoverDisplay.accept on the main
 * thread, only on the client side, through PortDispatch.
 */
package com.dorrolia.scorchedarchitect.network;

import com.dorrolia.scorchedarchitect.client.StarwireCoverDisplay;

import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record StarwireLayerPacket(CompoundTag data) {
    public static void encode(StarwireLayerPacket packet, FriendlyByteBuf buffer) { buffer.writeNbt(packet.data); }

    public static StarwireLayerPacket decode(FriendlyByteBuf buffer) {
        CompoundTag data = buffer.readNbt();
        // A null result from readNbt becomes an empty tag, so the handler never passes null on.
        return new StarwireLayerPacket(data == null ? new CompoundTag() : data);
    }

    public static void handle(StarwireLayerPacket packet, Supplier<IPayloadContext> context) {
        context.get().enqueueWork(() -> PortDispatch.runOn(Dist.CLIENT, () -> () -> StarwireCoverDisplay.accept(packet.data)));
    }
}
