// Stand-in for Minecraft's net.minecraft.network.protocol.game.ServerGamePacketListener, written from the mod's callers.
package net.minecraft.network.protocol.game;

import net.minecraft.network.PacketListener;

public interface ServerGamePacketListener extends PacketListener {
}
