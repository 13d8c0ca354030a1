// Stand-in for Minecraft's net.minecraft.network.protocol.Packet, written from the mod's callers.
package net.minecraft.network.protocol;

import net.minecraft.network.PacketListener;

public interface Packet<T extends PacketListener> {
    default void handle(T listener) {
    }
}
