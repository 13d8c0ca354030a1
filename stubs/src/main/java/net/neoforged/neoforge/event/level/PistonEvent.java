// Stand-in for NeoForge's net.neoforged.neoforge.event.level.PistonEvent, written from the mod's callers.
package net.neoforged.neoforge.event.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.ICancellableEvent;

/** Events about a piston moving blocks. */
public abstract class PistonEvent extends BlockEvent {
    private final Direction direction;

    protected PistonEvent(Level level, BlockPos pos, Direction direction) {
        super(level, pos, level.getBlockState(pos));
        this.direction = direction;
    }

    public Direction getDirection() {
        return direction;
    }

    /** Posted before the piston moves; cancelling stops it. */
    public static class Pre extends PistonEvent implements ICancellableEvent {
        public Pre(Level level, BlockPos pos, Direction direction) {
            super(level, pos, direction);
        }
    }
}
