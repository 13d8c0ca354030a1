// Stand-in for Minecraft's net.minecraft.world.item.ServerItemCooldowns, written from the mod's callers.
package net.minecraft.world.item;

import net.minecraft.network.protocol.game.ClientboundCooldownPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

/** A server player's cooldowns: each start and end is sent to the player's client. */
public class ServerItemCooldowns extends ItemCooldowns {
    private final ServerPlayer player;
    public ServerItemCooldowns(ServerPlayer player) { this.player = player; }

    @Override protected void onCooldownStarted(Identifier group, int ticks) { send(new ClientboundCooldownPacket(group, ticks)); }
    @Override protected void onCooldownEnded(Identifier group) { send(new ClientboundCooldownPacket(group, 0)); }
    private void send(ClientboundCooldownPacket packet) { if (player.connection != null) player.connection.send(packet); }
}
