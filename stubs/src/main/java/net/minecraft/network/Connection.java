// Stand-in for Minecraft's net.minecraft.network.Connection, written from the mod's callers.
package net.minecraft.network;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;

import java.util.ArrayList;
import java.util.List;

public class Connection {
    private final PacketFlow receiving;
    private final List<Packet<?>> sent = new ArrayList<>();
    private Component disconnectedReason;

    public Connection(PacketFlow receiving) { this.receiving = receiving; }

    public PacketFlow getReceiving() { return receiving; }
    public PacketFlow getSending() { return receiving.getOpposite(); }
    /**
     * Only collects packets for sentPackets, where Minecraft's Connection writes them to a Netty
     * channel.
     */
    public void send(Packet<?> packet) { sent.add(packet); }
    public List<Packet<?>> sentPackets() { return sent; }
    public boolean isConnected() { return disconnectedReason == null; }
    public void disconnect(Component reason) { disconnectedReason = reason; }
    public Component getDisconnectedReason() { return disconnectedReason; }
}
