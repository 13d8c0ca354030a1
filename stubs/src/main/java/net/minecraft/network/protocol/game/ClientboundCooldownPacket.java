// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientboundCooldownPacket, written from the mod's callers.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.resources.Identifier;

/** A cooldown group's new cooldown on the player's client, in ticks (0 ends it). */
public record ClientboundCooldownPacket(Identifier cooldownGroup, int duration) implements Packet<ClientGamePacketListener> {
}
