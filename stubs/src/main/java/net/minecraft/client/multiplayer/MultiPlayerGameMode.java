// Stand-in for Minecraft's net.minecraft.client.multiplayer.MultiPlayerGameMode, written from the mod's callers.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;

/** The client's game mode: asks the server (through the host's bridge) to act for the player. */
public class MultiPlayerGameMode {
    /** What the host's server does for these requests. */
    public interface ServerBridge {
        void handleInventoryButtonClick(int containerId, int buttonId);
        void releaseUsingItem();
        /** A player action packet: mining a block (start, stop, abort) or swapping the hands. */
        void handlePlayerAction(ServerboundPlayerActionPacket.Action action, BlockPos pos, Direction face);
        /** A container click packet: the server's menu.clicked. */
        void handleContainerInput(int containerId, int slotId, int button, ContainerInput input);
        /** A creative slot packet: the stack goes to the hotbar slot. */
        void handleCreativeModeItemAdd(ItemStack stack, int hotbarSlot);
    }

    private final Minecraft minecraft;
    private final ClientPacketListener connection;
    private ServerBridge bridge;
    private GameType localPlayerMode = GameType.SURVIVAL;
    private BlockPos destroyBlockPos;
    private float destroyProgress;

    public MultiPlayerGameMode(Minecraft minecraft, ClientPacketListener connection) { this.minecraft = minecraft; this.connection = connection; }

    public void setServerBridge(ServerBridge bridge) { this.bridge = bridge; }

    /** The game mode the server gave the local player. */
    public void setLocalMode(GameType mode) { this.localPlayerMode = mode; }
    public GameType getPlayerMode() { return localPlayerMode; }
    public boolean hasInfiniteItems() { return localPlayerMode.isCreative(); }

    public void handleInventoryButtonClick(int containerId, int buttonId) {
        if (bridge != null) bridge.handleInventoryButtonClick(containerId, buttonId);
    }

    public void handleContainerInput(int containerId, int slotId, int button, ContainerInput input, Player player) {
        if (bridge != null) bridge.handleContainerInput(containerId, slotId, button, input);
    }

    public void handleCreativeModeItemAdd(ItemStack stack, int hotbarSlot) {
        if (bridge != null && localPlayerMode.isCreative()) bridge.handleCreativeModeItemAdd(stack, hotbarSlot);
    }

    /** The swap-hands key's packet. */
    public void swapHands() {
        if (bridge != null && localPlayerMode != GameType.SPECTATOR) bridge.handlePlayerAction(ServerboundPlayerActionPacket.Action.SWAP_ITEM_WITH_OFFHAND, BlockPos.ZERO, Direction.DOWN);
    }

    /**
     * The attack key on a block: creative breaks it at once; otherwise mining starts, and a block
     * whose progress reaches 1 in one hit breaks at once too. False if it can't be mined.
     */
    public boolean startDestroyBlock(BlockPos pos, Direction face) {
        if (bridge == null || localPlayerMode == GameType.SPECTATOR || minecraft.level == null) return false;
        var state = minecraft.level.getBlockState(pos);
        if (state.isAir()) return false;
        bridge.handlePlayerAction(ServerboundPlayerActionPacket.Action.START_DESTROY_BLOCK, pos, face);
        if (localPlayerMode.isCreative()) return true;
        destroyBlockPos = pos;
        destroyProgress = 0.0F;
        return continueDestroyBlock(pos, face);
    }

    /** One tick of holding the attack key on the block: the progress grows, at 1 the block breaks. */
    public boolean continueDestroyBlock(BlockPos pos, Direction face) {
        if (bridge == null || destroyBlockPos == null) return false;
        if (!pos.equals(destroyBlockPos)) {
            stopDestroyBlock();
            return startDestroyBlock(pos, face);
        }
        float step = minecraft.level.getBlockState(pos).getDestroyProgress(minecraft.player, minecraft.level, pos);
        if (step <= 0.0F) {
            stopDestroyBlock();
            return false;
        }
        destroyProgress += step;
        if (destroyProgress >= 1.0F) {
            destroyBlockPos = null;
            bridge.handlePlayerAction(ServerboundPlayerActionPacket.Action.STOP_DESTROY_BLOCK, pos, face);
        }
        return true;
    }

    public boolean isDestroying() { return destroyBlockPos != null; }

    public void stopDestroyBlock() {
        if (destroyBlockPos != null && bridge != null) bridge.handlePlayerAction(ServerboundPlayerActionPacket.Action.ABORT_DESTROY_BLOCK, destroyBlockPos, Direction.DOWN);
        destroyBlockPos = null;
    }

    public void releaseUsingItem(Player player) {
        if (bridge != null) bridge.releaseUsingItem();
        player.releaseUsingItem();
    }
}
