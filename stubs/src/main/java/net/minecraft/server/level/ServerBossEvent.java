// Stand-in for Minecraft's net.minecraft.server.level.ServerBossEvent, written from the mod's callers.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundBossEventPacket;
import net.minecraft.world.BossEvent;

/** A boss bar and the players who see it. */
public class ServerBossEvent extends BossEvent {
    private final List<ServerPlayer> players = new ArrayList<>();
    private boolean visible = true;

    public ServerBossEvent(UUID id, Component name, BossBarColor color, BossBarOverlay overlay) {
        super(id, name, color, overlay);
    }

    public void addPlayer(ServerPlayer player) { if (!players.contains(player) && players.add(player)) send(player, ClientboundBossEventPacket.createAddPacket(this)); }
    public void removePlayer(ServerPlayer player) { if (players.remove(player)) send(player, ClientboundBossEventPacket.createRemovePacket(getId())); }
    public void removeAllPlayers() { for (ServerPlayer player : List.copyOf(players)) removePlayer(player); }
    /** A changed name or progress reaches the clients of the players who see the bar. */
    @Override public void setProgress(float progress) {
        boolean changed = progress != getProgress();
        super.setProgress(progress);
        if (changed) for (ServerPlayer player : players) send(player, ClientboundBossEventPacket.createUpdatePacket(this));
    }
    /**
     * Unlike the game, which sends only when the name differs, this resends on every call.
     */
    @Override public void setName(Component name) {
        super.setName(name);
        for (ServerPlayer player : players) send(player, ClientboundBossEventPacket.createUpdatePacket(this));
    }
    private static void send(ServerPlayer player, ClientboundBossEventPacket packet) { if (player.connection != null) player.connection.send(packet); }
    public Collection<ServerPlayer> getPlayers() { return Collections.unmodifiableList(players); }
    /**
     * Always true here; visible is never changed in this stub.
     */
    public boolean isVisible() { return visible; }
}
