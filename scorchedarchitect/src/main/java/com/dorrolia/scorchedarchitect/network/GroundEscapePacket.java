/*
 * Carries ground escape state for an owner, hand and dimension: a revision, a progress value, an
 * int sequence and a reset flag. handle queues the work and asks ClientDispatch to pass the packet
 * to GroundEscapeInput.accept on Dist.CLIENT.
 */
package com.dorrolia.scorchedarchitect.network;

import com.dorrolia.scorchedarchitect.client.GroundEscapeInput;
import com.dorrolia.scorchedarchitect.port.ClientDispatch;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.Identifier;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record GroundEscapePacket(UUID owner, UUID hand, Identifier dimension, int revision, int progress, int[] sequence, boolean reset) {
	public static void encode(GroundEscapePacket packet, FriendlyByteBuf buffer) {
		buffer.writeUUID(packet.owner);
		buffer.writeUUID(packet.hand);
		buffer.writeIdentifier(packet.dimension);
		buffer.writeVarInt(packet.revision);
		buffer.writeVarInt(packet.progress);
		// The sequence is written as a length-prefixed varint array. decode accepts up to 9
		// entries and fails on more.
		buffer.writeVarIntArray(packet.sequence);
		buffer.writeBoolean(packet.reset);
	}

	public static GroundEscapePacket decode(FriendlyByteBuf buffer) {
		return new GroundEscapePacket(buffer.readUUID(), buffer.readUUID(), buffer.readIdentifier(), buffer.readVarInt(),
				buffer.readVarInt(), buffer.readVarIntArray(9), buffer.readBoolean());
	}

	public static void handle(GroundEscapePacket packet, Supplier<IPayloadContext> context) {
		IPayloadContext payload = context.get();
		// The work is queued first, and the nested supplier defers building the Runnable that
		// names GroundEscapeInput until ClientDispatch acts for Dist.CLIENT.
		payload.enqueueWork(() -> ClientDispatch.unsafeRunWhenOn(Dist.CLIENT, () -> () -> GroundEscapeInput.accept(packet)));
	}
}
