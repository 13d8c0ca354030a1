/*
 * Carries an entity's network id and UUID, a position, an active flag and a holder UUID to the
 * client, where HandMotionClient.accept receives it.
 */
package com.dorrolia.scorchedarchitect.network;

import com.dorrolia.scorchedarchitect.client.HandMotionClient;
import com.dorrolia.scorchedarchitect.port.ClientDispatch;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record HandMotionPacket(int entity, UUID uuid, double x, double y, double z, boolean active, UUID holder) {
	public static void encode(HandMotionPacket packet, FriendlyByteBuf buffer) {
		buffer.writeVarInt(packet.entity);
		buffer.writeUUID(packet.uuid);
		// The coordinates go as full doubles, and decode applies no range check to them, unlike
		// the bounded positions in the hazard and cinematic packets.
		buffer.writeDouble(packet.x);
		buffer.writeDouble(packet.y);
		buffer.writeDouble(packet.z);
		buffer.writeBoolean(packet.active);
		buffer.writeUUID(packet.holder);
	}

	public static HandMotionPacket decode(FriendlyByteBuf buffer) {
		return new HandMotionPacket(buffer.readVarInt(), buffer.readUUID(), buffer.readDouble(), buffer.readDouble(),
				buffer.readDouble(), buffer.readBoolean(), buffer.readUUID());
	}

	public static void handle(HandMotionPacket packet, Supplier<IPayloadContext> context) {
		// The work is queued, then run through ClientDispatch for Dist.CLIENT. The nested
		// suppliers keep the HandMotionClient call inside the innermost lambda.
		context.get().enqueueWork(() -> ClientDispatch.unsafeRunWhenOn(Dist.CLIENT,
				() -> () -> HandMotionClient.accept(packet)));
	}
}
