// Stand-in for NeoForge's net.neoforged.neoforge.client.event.ExtractBlockScreenEffectEvent, written from the mod's callers.
package net.neoforged.neoforge.client.event;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public class ExtractBlockScreenEffectEvent extends Event implements ICancellableEvent {
    private final Player player;
    private final BlockState blockState;
    private final BlockPos blockPos;

    public ExtractBlockScreenEffectEvent(Player player, BlockState state, BlockPos pos) { this.player = player; this.blockState = state; this.blockPos = pos; }

    public Player getPlayer() { return player; }
    public BlockState getBlockState() { return blockState; }
    public BlockPos getBlockPos() { return blockPos; }
}
