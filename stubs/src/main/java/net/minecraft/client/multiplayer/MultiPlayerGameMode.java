// Stand-in for Minecraft's net.minecraft.client.multiplayer.MultiPlayerGameMode, written from the mod's callers.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Player;

/** The client's game mode: asks the server (through the host's bridge) to act for the player. */
public class MultiPlayerGameMode {
    /** What the host's server does for these requests. */
    public interface ServerBridge {
        void handleInventoryButtonClick(int containerId, int buttonId);
        void releaseUsingItem();
    }

    private final Minecraft minecraft;
    private final ClientPacketListener connection;
    private ServerBridge bridge;

    public MultiPlayerGameMode(Minecraft minecraft, ClientPacketListener connection) { this.minecraft = minecraft; this.connection = connection; }

    public void setServerBridge(ServerBridge bridge) { this.bridge = bridge; }

    public void handleInventoryButtonClick(int containerId, int buttonId) {
        if (bridge != null) bridge.handleInventoryButtonClick(containerId, buttonId);
    }

    public boolean startDestroyBlock(net.minecraft.core.BlockPos pos, net.minecraft.core.Direction face) { return false; }
    public boolean continueDestroyBlock(net.minecraft.core.BlockPos pos, net.minecraft.core.Direction face) { return false; }

    public void releaseUsingItem(Player player) {
        if (bridge != null) bridge.releaseUsingItem();
        player.releaseUsingItem();
    }
}
