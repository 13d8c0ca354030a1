/*
 * Sends an NBT snapshot to the client and hands it to SovereignPedestalDisplay.accept.
 */
package com.dorrolia.scorchedarchitect.network;

import com.dorrolia.scorchedarchitect.client.SovereignPedestalDisplay;

import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record PedestalSnapshotPacket(CompoundTag data) {
    public static void encode(PedestalSnapshotPacket packet, FriendlyByteBuf buffer) {
        buffer.writeNbt(packet.data);
    }

    public static PedestalSnapshotPacket decode(FriendlyByteBuf buffer) {
        CompoundTag data = buffer.readNbt();
        // A null tag becomes an empty CompoundTag, so the display handler never receives null.
        return new PedestalSnapshotPacket(data == null ? new CompoundTag() : data);
    }

    public static void handle(PedestalSnapshotPacket packet, Supplier<IPayloadContext> context) {
        // This handler goes through PortDispatch.runOn, which runs the task only when
        // FMLEnvironment reports Dist.CLIENT.
        context.get().enqueueWork(() -> PortDispatch.runOn(Dist.CLIENT,
                () -> () -> SovereignPedestalDisplay.accept(packet.data)));
    }
}
