// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientGamePacketListener, written from the mod's callers.
package net.minecraft.network.protocol.game;

import net.minecraft.network.PacketListener;

public interface ClientGamePacketListener extends PacketListener {
}
