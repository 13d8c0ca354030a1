// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientboundMerchantOffersPacket, written from the mod's callers.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.item.trading.MerchantOffers;

/** The offers of the merchant menu the player has open. */
public record ClientboundMerchantOffersPacket(int containerId, MerchantOffers offers) implements Packet<ClientGamePacketListener> {
}
