/*
 * Names a finale cue by index, together with an owner and a start tick, and sane checks the
 * decoded values.
 */
package com.dorrolia.scorchedarchitect.network;

import com.dorrolia.scorchedarchitect.core.FinaleDelivery;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;

public record FinaleCuePacket(UUID owner, long start, int cue) {

	public static void encode(FinaleCuePacket packet, FriendlyByteBuf buffer) {
		buffer.writeUUID(packet.owner);
		buffer.writeLong(packet.start);
		// The cue is one byte on the wire and is read back unsigned.
		buffer.writeByte(packet.cue);
	}

	public static FinaleCuePacket decode(FriendlyByteBuf buffer) {
		return new FinaleCuePacket(buffer.readUUID(), buffer.readLong(), buffer.readUnsignedByte());
	}

	public boolean sane() {
		// start must be non-negative, and cue must index one of FinaleDelivery's cues, from 0 up
		// to cueCount minus one.
		return start >= 0L && cue >= 0 && cue < FinaleDelivery.cueCount();
	}
}
