// Stand-in for Minecraft's net.minecraft.server.network.ServerGamePacketListenerImpl, written from the mod's callers.
package net.minecraft.server.network;

import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ServerGamePacketListener;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl implements ServerGamePacketListener {
    public final ServerPlayer player;
    protected final MinecraftServer server;
    private final Connection connection;

    public ServerGamePacketListenerImpl(MinecraftServer server, Connection connection, ServerPlayer player) {
        this.server = server;
        this.connection = connection;
        this.player = player;
        player.connection = this;
    }

    public Connection getConnection() { return connection; }

    public ServerPlayer getPlayer() { return player; }

    public void send(Packet<?> packet) { m_9829_(packet); }

    public void m_9829_(Packet<?> packet) { connection.send(packet); }

    public void teleport(double x, double y, double z, float yRot, float xRot) {
        player.teleportTo(x, y, z);
        player.setYRot(yRot);
        player.setXRot(xRot);
    }

    public void disconnect(Component reason) {
        connection.disconnect(reason);
        if (server != null) server.getPlayerList().remove(player);
    }

    public boolean isAcceptingMessages() { return connection.isConnected(); }
}
