// Stand-in for NeoForge's net.neoforged.neoforge.event.level.block.BreakBlockEvent, written from the mod's callers.
package net.neoforged.neoforge.event.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.ICancellableEvent;
import net.neoforged.neoforge.event.level.BlockEvent;

/** Posted before a player breaks a block; cancelling keeps the block. */
public class BreakBlockEvent extends BlockEvent implements ICancellableEvent {
    private final Player player;

    public BreakBlockEvent(Level level, BlockPos pos, BlockState state, Player player) {
        super(level, pos, state);
        this.player = player;
    }

    public Player getPlayer() {
        return player;
    }
}
