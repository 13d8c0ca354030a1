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
    /** The player hangs in the air without support or a way to fly, and how many ticks it has. */
    private boolean clientIsFloating;
    private int aboveGroundTickCount;

    public ServerGamePacketListenerImpl(MinecraftServer server, Connection connection, ServerPlayer player) {
        this.server = server;
        this.connection = connection;
        this.player = player;
        player.connection = this;
    }

    public Connection getConnection() { return connection; }

    /**
     * Each server tick: a player that has floated (not falling, nothing beneath, no flight) for more
     * than 80 ticks is kicked, as the game's flying check does. The floating flag is what the
     * player's movement packet reports in the game; here it is read from the server player.
     */
    public void tick() {
        clientIsFloating = player.getY() - player.yo >= -0.03125 && !player.onGround() && !player.noPhysics
                && !player.getAbilities().mayfly && !player.hasEffect(net.minecraft.world.effect.MobEffects.LEVITATION)
                && !player.isFallFlying() && !player.isNoGravity() && player.level().noCollision(player,
                        player.getBoundingBox().inflate(0.0625).expandTowards(0.0, -0.55, 0.0));
        if (clientIsFloating && !player.isSleeping() && !player.isPassenger() && !player.isDeadOrDying()) {
            if (++aboveGroundTickCount > 80) disconnect(Component.translatable("multiplayer.disconnect.flying"));
        } else {
            clientIsFloating = false;
            aboveGroundTickCount = 0;
        }
    }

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
