// Stand-in for Minecraft's net.minecraft.network.protocol.PacketFlow, written from the mod's callers.
package net.minecraft.network.protocol;

public enum PacketFlow {
    SERVERBOUND, CLIENTBOUND;

    public boolean isServerbound() { return this == SERVERBOUND; }

    public boolean isClientbound() { return this == CLIENTBOUND; }

    public PacketFlow getOpposite() { return this == CLIENTBOUND ? SERVERBOUND : CLIENTBOUND; }
}
