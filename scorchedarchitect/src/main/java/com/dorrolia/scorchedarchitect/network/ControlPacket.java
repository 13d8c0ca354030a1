/*
 * Carries a focus point, a tick count, a mode byte and a shake strength for an owner in a
 * dimension. Fields are serialized one by one, with the focus going through SnapshotPacket.vec.
 */
package com.dorrolia.scorchedarchitect.network;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

public record ControlPacket(
		UUID owner,
		Identifier dimension,
		Vec3 focus,
		int ticks,
		int mode,
		float shake
) {
	public static void encode(ControlPacket packet, FriendlyByteBuf buffer) {
		buffer.writeUUID(packet.owner);
		buffer.writeIdentifier(packet.dimension);
		SnapshotPacket.vec(buffer, packet.focus);
		buffer.writeVarInt(packet.ticks);
		// The mode is sent as one byte, so only its low 8 bits survive and decode yields 0 to 255.
		buffer.writeByte(packet.mode);
		buffer.writeFloat(packet.shake);
	}

	public static ControlPacket decode(FriendlyByteBuf buffer) {
		return new ControlPacket(
				buffer.readUUID(),
				buffer.readIdentifier(),
				SnapshotPacket.vec(buffer),
				Math.max(0, Math.min(200, buffer.readVarInt())),
				buffer.readUnsignedByte(),
				buffer.readFloat()
		);
	}

}
