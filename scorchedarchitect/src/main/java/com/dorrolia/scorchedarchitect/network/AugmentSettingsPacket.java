/*
 * Carries augment settings for one slot from a client to the server. There, handle queues the work
 * and passes every field to AugmentEnchantments.configure for the sending player. encode and
 * decode must keep the same field order and the same string caps.
 */
package com.dorrolia.scorchedarchitect.network;

import com.dorrolia.scorchedarchitect.item.AugmentEnchantments;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record AugmentSettingsPacket(int slot, int installed, int disabled, String form, String formsOff) {

	/**
	 * The four-argument form leaves formsOff empty, so the wire always carries the fifth string.
	 */
	public AugmentSettingsPacket(int slot, int installed, int disabled, String form) {
		this(slot, installed, disabled, form, "");
	}

	public static void encode(AugmentSettingsPacket p, FriendlyByteBuf buf) {
		buf.writeVarInt(p.slot);
		buf.writeVarInt(p.installed);
		buf.writeVarInt(p.disabled);
		// The caps of 96 and 1024 characters must match the readUtf limits in decode. A longer
		// string fails when written, and a longer incoming one fails when read.
		buf.writeUtf(p.form, 96);
		buf.writeUtf(p.formsOff, 1024);
	}

	public static AugmentSettingsPacket decode(FriendlyByteBuf buf) {
		return new AugmentSettingsPacket(buf.readVarInt(), buf.readVarInt(), buf.readVarInt(), buf.readUtf(96),
				buf.readUtf(1024));
	}

	public static void handle(AugmentSettingsPacket pkt, Supplier<IPayloadContext> ctx) {
		IPayloadContext c = ctx.get();
		c.enqueueWork(() -> {
			ServerPlayer p = PortDispatch.sender(c);
			// sender yields null when the context's player is not a ServerPlayer, and the packet
			// is then dropped.
			if (p != null)
				AugmentEnchantments.configure(p, pkt.slot, pkt.installed, pkt.disabled, pkt.form, pkt.formsOff);
		});
	}
}
