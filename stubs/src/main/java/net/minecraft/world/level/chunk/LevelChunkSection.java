// Stand-in for Minecraft's net.minecraft.world.level.chunk.LevelChunkSection, written from the mod's callers.
package net.minecraft.world.level.chunk;

import java.util.function.Predicate;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** 16x16x16 block states; an untouched section is all air and holds no array. */
public class LevelChunkSection {
    private BlockState[] states;
    private int nonEmpty;

    public BlockState getBlockState(int x, int y, int z) {
        return states == null ? Blocks.AIR.defaultBlockState() : states[index(x, y, z)];
    }

    public BlockState setBlockState(int x, int y, int z, BlockState state) {
        if (states == null) {
            if (state.isAir()) return state;
            states = new BlockState[4096];
            java.util.Arrays.fill(states, Blocks.AIR.defaultBlockState());
        }
        int i = index(x, y, z);
        BlockState old = states[i];
        states[i] = state;
        if (old.isAir() && !state.isAir()) nonEmpty++;
        else if (!old.isAir() && state.isAir()) nonEmpty--;
        return old;
    }

    public boolean maybeHas(Predicate<BlockState> predicate) {
        if (states == null) return predicate.test(Blocks.AIR.defaultBlockState());
        // This scans every block, so the answer is exact; Minecraft tests only the section's
        // palette, which can still list states no longer present.
        for (BlockState s : states) if (predicate.test(s)) return true;
        return false;
    }

    private static int index(int x, int y, int z) { return (y & 15) << 8 | (z & 15) << 4 | (x & 15); }
}
