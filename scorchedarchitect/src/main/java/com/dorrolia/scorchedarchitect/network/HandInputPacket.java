/*
 * Carries one byte of hand controls from a client to the server. handle routes it by value either
 * to telekinesis reach adjustment or to motion controls.
 */
package com.dorrolia.scorchedarchitect.network;

import com.dorrolia.scorchedarchitect.item.ArchitectHandMotion;
import com.dorrolia.scorchedarchitect.item.ArchitectHandTelekinesis;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record HandInputPacket(int flags) {
	public static void encode(HandInputPacket packet, FriendlyByteBuf buffer) {
		// Only the low 8 bits are sent, and decode reads them back unsigned.
		buffer.writeByte(packet.flags);
	}

	public static HandInputPacket decode(FriendlyByteBuf buffer) {
		return new HandInputPacket(buffer.readUnsignedByte());
	}

	public static void handle(HandInputPacket packet, Supplier<IPayloadContext> context) {
		IPayloadContext payload = context.get();
		payload.enqueueWork(() -> {
			ServerPlayer player = PortDispatch.sender(payload);
			if (player == null) return;
			// 32 pulls the held target closer, 33 pushes it away; lower values are motion control bits
			if (packet.flags == 32 || packet.flags == 33) {
				ArchitectHandTelekinesis.adjustReach(player, packet.flags == 32 ? -1 : 1);
			} else if (packet.flags >= 0 && packet.flags < 32) {
				// Any value from 0 to 31 is passed whole to controls. Values 34 to 255 match
				// neither branch and do nothing.
				ArchitectHandMotion.controls(player, packet.flags);
			}
		});
	}
}
