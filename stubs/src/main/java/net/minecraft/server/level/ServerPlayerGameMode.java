// Stand-in for Minecraft's net.minecraft.server.level.ServerPlayerGameMode, written from the mod's callers.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/** A server player's game mode and block interactions (use on a block, break a block). */
public class ServerPlayerGameMode {
    protected ServerLevel level;
    protected final ServerPlayer player;
    private GameType gameMode = GameType.SURVIVAL;

    public ServerPlayerGameMode(ServerPlayer player) { this.player = player; }

    public GameType getGameModeForPlayer() { return gameMode; }
    public boolean changeGameModeForPlayer(GameType mode) {
        if (mode == gameMode) return false;
        gameMode = mode;
        return true;
    }
    public boolean isCreative() { return gameMode.isCreative(); }
    public boolean isSurvival() { return gameMode.isSurvival(); }

    /** The block's use with the item, then its use without one, then the item's use on the block. */
    public InteractionResult useItemOn(ServerPlayer actor, Level level, ItemStack stack, InteractionHand hand, BlockHitResult hit) {
        if (gameMode == GameType.SPECTATOR) return InteractionResult.PASS;
        BlockPos pos = hit.getBlockPos();
        BlockState state = level.getBlockState(pos);
        boolean skipBlock = actor.isSecondaryUseActive() && (!actor.getMainHandItem().isEmpty() || !actor.getOffhandItem().isEmpty());
        if (!skipBlock) {
            InteractionResult result = state.useItemOn(stack, level, actor, hand, hit);
            if (result.consumesAction()) return result;
            if (hand == InteractionHand.MAIN_HAND) {
                result = state.useWithoutItem(level, actor, hit);
                if (result.consumesAction()) return result;
            }
        }
        if (stack.isEmpty() || actor.getCooldowns().isOnCooldown(stack)) return InteractionResult.PASS;
        return stack.useOn(new UseOnContext(actor, hand, hit));
    }

    /** The held item's use: nothing while the item is on cooldown; NeoForge's RightClickItem may cancel it. */
    public InteractionResult useItem(ServerPlayer actor, Level level, ItemStack stack, InteractionHand hand) {
        if (actor.getCooldowns().isOnCooldown(stack)) return InteractionResult.PASS;
        if (net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                new net.neoforged.neoforge.event.entity.player.PlayerInteractEvent.RightClickItem(actor, hand)).isCanceled()) return InteractionResult.PASS;
        return stack.use(level, actor, hand);
    }

    /** Breaks the block as this player: NeoForge's break event first, drops unless creative. */
    public boolean destroyBlock(BlockPos pos) {
        level = player.level();
        BlockState state = level.getBlockState(pos);
        if (state.isAir() || gameMode == GameType.SPECTATOR) return false;
        if (net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                new net.neoforged.neoforge.event.level.block.BreakBlockEvent(level, pos, state, player)).isCanceled()) return false;
        BlockEntity be = level.getBlockEntity(pos);
        ItemStack tool = player.getMainHandItem().copy();
        if (!removeBlock(pos, state, !isCreative(), tool)) return false;
        if (!isCreative()) state.getBlock().playerDestroy(level, player, pos, state, be, tool);
        return true;
    }

    /** NeoForge's removal step of destroyBlock: the block's onDestroyedByPlayer takes it out of the level. */
    private boolean removeBlock(BlockPos pos, BlockState state, boolean canHarvest, ItemStack tool) {
        return state.onDestroyedByPlayer(level, pos, player, canHarvest, level.getFluidState(pos));
    }

    /** The block being mined since a START action, until STOP or ABORT. */
    private BlockPos destroyingPos;

    /**
     * A mining action from the client: START begins mining (creative breaks at once), STOP ends it
     * and breaks the block being mined, ABORT gives up; each posts NeoForge's LeftClickBlock first.
     */
    public void handleBlockBreakAction(BlockPos pos, net.minecraft.network.protocol.game.ServerboundPlayerActionPacket.Action action,
            net.minecraft.core.Direction face, int maxBuildHeight, int sequence) {
        net.neoforged.neoforge.event.entity.player.PlayerInteractEvent.LeftClickBlock.Action phase = switch (action) {
            case START_DESTROY_BLOCK -> net.neoforged.neoforge.event.entity.player.PlayerInteractEvent.LeftClickBlock.Action.START;
            case STOP_DESTROY_BLOCK -> net.neoforged.neoforge.event.entity.player.PlayerInteractEvent.LeftClickBlock.Action.STOP;
            case ABORT_DESTROY_BLOCK -> net.neoforged.neoforge.event.entity.player.PlayerInteractEvent.LeftClickBlock.Action.ABORT;
            default -> null;
        };
        if (phase == null || pos.getY() >= maxBuildHeight) return;
        if (net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                new net.neoforged.neoforge.event.entity.player.PlayerInteractEvent.LeftClickBlock(player, pos, face, phase)).isCanceled()) return;
        switch (action) {
            case START_DESTROY_BLOCK -> {
                if (isCreative()) destroyBlock(pos);
                else destroyingPos = pos;
            }
            case STOP_DESTROY_BLOCK -> {
                if (pos.equals(destroyingPos)) destroyBlock(pos);
                destroyingPos = null;
            }
            default -> destroyingPos = null;
        }
    }

    public void m_214168_(BlockPos pos, net.minecraft.network.protocol.game.ServerboundPlayerActionPacket.Action action,
            net.minecraft.core.Direction face, int maxBuildHeight, int sequence) { handleBlockBreakAction(pos, action, face, maxBuildHeight, sequence); }
    public boolean m_9280_(BlockPos pos) { return destroyBlock(pos); }
}
