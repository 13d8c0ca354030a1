/*
 * Sends one key input from a client to the server for an owner entity's ground hands, along with
 * the hand, revision and progress it refers to. handle queues the work, looks up the owner in the
 * sender's level and forwards the whole packet to groundHands().input.
 */
package com.dorrolia.scorchedarchitect.network;

import com.dorrolia.scorchedarchitect.entity.ScorchedArchitectEntity;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record GroundInputPacket(UUID owner, UUID hand, int revision, int progress, int key) {
	public static void encode(GroundInputPacket packet, FriendlyByteBuf buffer) {
		buffer.writeUUID(packet.owner);
		buffer.writeUUID(packet.hand);
		buffer.writeVarInt(packet.revision);
		buffer.writeVarInt(packet.progress);
		// The key is one byte on the wire and is read back unsigned, so it arrives as 0 to 255.
		buffer.writeByte(packet.key);
	}

	public static GroundInputPacket decode(FriendlyByteBuf buffer) {
		return new GroundInputPacket(buffer.readUUID(), buffer.readUUID(), buffer.readVarInt(), buffer.readVarInt(),
				buffer.readUnsignedByte());
	}

	public static void handle(GroundInputPacket packet, Supplier<IPayloadContext> context) {
		IPayloadContext payload = context.get();
		payload.enqueueWork(() -> {
			ServerPlayer player = PortDispatch.sender(payload);
			// The packet is dropped if there is no ServerPlayer sender, or if the UUID does not
			// resolve to a ScorchedArchitectEntity in the sender's own level.
			if (player != null && player.level().getEntity(packet.owner) instanceof ScorchedArchitectEntity boss) {
				boss.groundHands().input(player, packet);
			}
		});
	}
}
