// Stand-in for Minecraft's net.minecraft.server.players.PlayerList, written from the mod's callers.
package net.minecraft.server.players;

import net.minecraft.network.Connection;
import net.minecraft.network.chat.ChatType;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();
    /** The players by UUID, as the game looks them up. */
    private final java.util.Map<UUID, ServerPlayer> playersByUUID = new java.util.concurrent.ConcurrentHashMap<>();
    private int viewDistance = 10;

    public PlayerList(MinecraftServer server) { this.server = server; }

    public MinecraftServer getServer() { return server; }

    /**
     * Only the listener is attached and the player is recorded here. Minecraft also loads the
     * player's data, adds it to a level, sends the join packets and announces the join.
     */
    public void placeNewPlayer(Connection connection, ServerPlayer player) {
        new ServerGamePacketListenerImpl(server, connection, player);
        players.add(player);
        playersByUUID.put(player.getUUID(), player);
    }

    public void remove(ServerPlayer player) { players.remove(player); playersByUUID.remove(player.getUUID(), player); }

    public List<ServerPlayer> getPlayers() { return players; }

    public List<ServerPlayer> m_11314_() { return getPlayers(); }

    public int getPlayerCount() { return players.size(); }

    public ServerPlayer getPlayer(UUID id) {
        return playersByUUID.get(id);
    }

    public ServerPlayer getPlayerByName(String name) {
        for (ServerPlayer player : players) if (player.getGameProfile().name().equalsIgnoreCase(name)) return player;
        return null;
    }

    public String[] getPlayerNamesArray() {
        List<String> names = new ArrayList<>();
        for (ServerPlayer player : players) names.add(player.getGameProfile().name());
        return names.toArray(new String[0]);
    }

    /**
     * Unlike Minecraft, the message is not also sent to the server console.
     */
    public void broadcastSystemMessage(Component message, boolean overlay) {
        for (ServerPlayer player : players) {
            if (overlay) player.sendOverlayMessage(message);
            else player.sendSystemMessage(message);
        }
    }

    public void m_11264_(Component message, ChatType type, UUID sender) {
        broadcastSystemMessage(message, type == ChatType.GAME_INFO);
    }

    public int getViewDistance() { return viewDistance; }

    public int m_11312_() { return getViewDistance(); }

    /**
     * This only stores the value. Minecraft also pushes the new distance to every level's chunk
     * source and to the connected players.
     */
    public void setViewDistance(int viewDistance) { this.viewDistance = viewDistance; }

    public void m_11217_(int viewDistance) { setViewDistance(viewDistance); }
}
