/*
 * Lets a client ask the server for a ground hand strike tied to a named owner entity. handle
 * checks the sender, the entity and the encounter phase and distance before calling strikeFrom.
 */
package com.dorrolia.scorchedarchitect.network;

import com.dorrolia.scorchedarchitect.core.Phase;
import com.dorrolia.scorchedarchitect.entity.ScorchedArchitectEntity;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record HandStrikePacket(UUID owner) {
	public static void encode(HandStrikePacket packet, FriendlyByteBuf buffer) {
		buffer.writeUUID(packet.owner);
	}

	public static HandStrikePacket decode(FriendlyByteBuf buffer) {
		return new HandStrikePacket(buffer.readUUID());
	}

	public static void handle(HandStrikePacket packet, Supplier<IPayloadContext> context) {
		IPayloadContext payload = context.get();
		payload.enqueueWork(() -> {
			ServerPlayer player = PortDispatch.sender(payload);
			// A missing sender, a dead player or a spectating player is ignored.
			if (player == null || !player.isAlive() || player.isSpectator()) return;
			if (!(player.level().getEntity(packet.owner) instanceof ScorchedArchitectEntity boss)) return;
			// The strike is allowed only in the DESPERATION phase and within 128 blocks of the
			// arena anchor. 16384 is 128 squared, compared against the squared distance.
			if (boss.encounter().phase() == Phase.DESPERATION
					&& player.position().distanceToSqr(boss.arenaAnchor()) < 16384.0) {
				boss.groundHands().strikeFrom(player);
			}
		});
	}
}
