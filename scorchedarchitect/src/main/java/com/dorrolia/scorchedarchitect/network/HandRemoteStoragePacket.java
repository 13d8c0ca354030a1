/*
 * Sends a block position, a state number and an NBT snapshot of linked storage to the client,
 * where HandRemoteStorageClient.accept receives them.
 */
package com.dorrolia.scorchedarchitect.network;

import com.dorrolia.scorchedarchitect.client.HandRemoteStorageClient;
import com.dorrolia.scorchedarchitect.port.ClientDispatch;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record HandRemoteStoragePacket(BlockPos at, int state, CompoundTag data) {
    public static void encode(HandRemoteStoragePacket packet, FriendlyByteBuf buffer) {
        buffer.writeBlockPos(packet.at);
        buffer.writeVarInt(packet.state);
        // The tag is written whole, and decode refuses a packet whose tag reads back as null.
        buffer.writeNbt(packet.data);
    }

    public static HandRemoteStoragePacket decode(FriendlyByteBuf buffer) {
        BlockPos at = buffer.readBlockPos();
        int state = buffer.readVarInt();
        CompoundTag data = buffer.readNbt();
        // A null tag throws before it can reach the client handler, so accept always gets a tag.
        // PedestalSnapshotPacket instead swaps in an empty tag.
        if (data == null) throw new IllegalArgumentException("Missing linked storage snapshot");
        return new HandRemoteStoragePacket(at, state, data);
    }

    public static void handle(HandRemoteStoragePacket packet, Supplier<IPayloadContext> context) {
        // After being queued, the work runs only through ClientDispatch for Dist.CLIENT, via the
        // same nested-supplier shape as the other client packets.
        context.get().enqueueWork(() -> ClientDispatch.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> HandRemoteStorageClient.accept(packet)));
    }
}
