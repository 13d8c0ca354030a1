/*
 * Sends a terminal action from a client to the server: a container id, an action, a row and a
 * short query string. handle acts only when the sender's open menu has that container id, and then
 * routes the packet by menu type.
 */
package com.dorrolia.scorchedarchitect.network;

import com.dorrolia.scorchedarchitect.item.HandVaultMenu;
import com.dorrolia.scorchedarchitect.item.HandWayfarerMenu;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record HandTerminalPacket(int container, int action, int row, String query) {
	public static void encode(HandTerminalPacket packet, FriendlyByteBuf buffer) {
		buffer.writeVarInt(packet.container);
		buffer.writeByte(packet.action);
		buffer.writeVarInt(packet.row);
		// The query is capped at 64 characters on both write and read.
		buffer.writeUtf(packet.query, 64);
	}

	public static HandTerminalPacket decode(FriendlyByteBuf buffer) {
		return new HandTerminalPacket(buffer.readVarInt(), buffer.readUnsignedByte(), buffer.readVarInt(),
				buffer.readUtf(64));
	}

	public static void handle(HandTerminalPacket packet, Supplier<IPayloadContext> context) {
		IPayloadContext payload = context.get();
		payload.enqueueWork(() -> {
			ServerPlayer player = PortDispatch.sender(payload);
			// Vault menus take actions 0 to 9 and rows 0 to 8192, and anything else is dropped.
			if (player != null && player.containerMenu.containerId == packet.container
					&& player.containerMenu instanceof HandVaultMenu menu && packet.row >= 0
					&& packet.row <= 8192
					&& packet.action >= 0 && packet.action <= 9) {
				menu.control(packet.action, packet.row, packet.query);
			}
			// This check is separate from the vault one. A wayfarer menu gets only actions 16 to
			// 19, with no bound on row.
			if (player != null && player.containerMenu.containerId == packet.container
					&& player.containerMenu instanceof HandWayfarerMenu menu && packet.action >= 16
					&& packet.action <= 19) menu.control(packet.action, packet.row, packet.query);
		});
	}
}
