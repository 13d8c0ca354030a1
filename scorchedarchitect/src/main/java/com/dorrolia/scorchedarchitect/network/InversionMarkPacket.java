/*
 * Carries a mark count for an owner in a dimension at a given epoch, and sane limits that count.
 */
package com.dorrolia.scorchedarchitect.network;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.Identifier;

public record InversionMarkPacket(UUID owner, Identifier dimension, long epoch, int marks) {

	public static void encode(InversionMarkPacket packet, FriendlyByteBuf buffer) {
		buffer.writeUUID(packet.owner);
		buffer.writeIdentifier(packet.dimension);
		buffer.writeLong(packet.epoch);
		// The marks go as one byte and are read back unsigned, so sane's lower bound always holds
		// after decode.
		buffer.writeByte(packet.marks);
	}

	public static InversionMarkPacket decode(FriendlyByteBuf buffer) {
		return new InversionMarkPacket(buffer.readUUID(), buffer.readIdentifier(), buffer.readLong(),
				buffer.readUnsignedByte());
	}

	public boolean sane() {
		// Accepts 0 to 3 marks. For example, 4 fails.
		return marks >= 0 && marks <= 3;
	}
}
