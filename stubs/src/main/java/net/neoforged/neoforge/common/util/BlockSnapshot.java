// Stand-in for NeoForge's net.neoforged.neoforge.common.util.BlockSnapshot, written from the mod's callers.
package net.neoforged.neoforge.common.util;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/** The block state at a position, taken before a change so the change can be undone. */
public class BlockSnapshot {
    private final ResourceKey<Level> dim;
    private final Level level;
    private final BlockPos pos;
    private final BlockState state;

    private BlockSnapshot(ResourceKey<Level> dim, Level level, BlockPos pos, BlockState state) {
        this.dim = dim;
        this.level = level;
        this.pos = pos.immutable();
        this.state = state;
    }

    public static BlockSnapshot create(ResourceKey<Level> dim, Level level, BlockPos pos) {
        return new BlockSnapshot(dim, level, pos, level.getBlockState(pos));
    }

    public ResourceKey<Level> getDimension() {
        return dim;
    }

    public Level getLevel() {
        return level;
    }

    public BlockPos getPos() {
        return pos;
    }

    /** The state that was there when the snapshot was taken. */
    public BlockState getState() {
        return state;
    }

    /** The state that is there now. */
    public BlockState getCurrentState() {
        return level.getBlockState(pos);
    }

    /** Puts the saved state back with the given update flags. */
    public boolean restore(int flags) {
        return level.setBlock(pos, state, flags);
    }
}
