// Stand-in for Minecraft's net.minecraft.world.level.levelgen.Heightmap, written from the mod's callers.
package net.minecraft.world.level.levelgen;

import java.util.function.Predicate;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;

/** Per column, one above the highest block the type counts (the chunk's min Y when there is none). */
public class Heightmap {
    private final ChunkAccess chunk;
    private final Types type;
    private final int[] heights = new int[256];

    public Heightmap(ChunkAccess chunk, Types type) {
        this.chunk = chunk;
        this.type = type;
        java.util.Arrays.fill(heights, chunk.getMinY());
    }

    public boolean update(int x, int y, int z, BlockState state) {
        int i = (x & 15) + (z & 15) * 16;
        int top = heights[i];
        if (y <= top - 2) return false;
        if (type.isOpaque().test(state)) {
            if (y >= top) { heights[i] = y + 1; return true; }
        } else if (top - 1 == y) {
            for (int yy = y - 1; yy >= chunk.getMinY(); yy--) {
                if (type.isOpaque().test(chunk.getBlockState(new net.minecraft.core.BlockPos(chunk.getPos().getMinBlockX() + (x & 15), yy, chunk.getPos().getMinBlockZ() + (z & 15))))) {
                    heights[i] = yy + 1;
                    return true;
                }
            }
            heights[i] = chunk.getMinY();
            return true;
        }
        return false;
    }

    public int getFirstAvailable(int x, int z) { return heights[(x & 15) + (z & 15) * 16]; }

    /**
     * This stub counts any non-air block with collision; Minecraft's blocksMotion also excludes
     * cobweb and bamboo sapling and requires a solid state.
     */
    private static boolean blocksMotion(BlockState s) { return !s.isAir() && s.getBlock().properties().hasCollision(); }

    public enum Types {
        WORLD_SURFACE_WG(s -> !s.isAir()),
        WORLD_SURFACE(s -> !s.isAir()),
        OCEAN_FLOOR_WG(Heightmap::blocksMotion),
        OCEAN_FLOOR(Heightmap::blocksMotion),
        MOTION_BLOCKING(s -> blocksMotion(s) || !s.getFluidState().isEmpty()),
        MOTION_BLOCKING_NO_LEAVES(s -> (blocksMotion(s) || !s.getFluidState().isEmpty()) && !(s.getBlock() instanceof LeavesBlock));

        private final Predicate<BlockState> opaque;

        Types(Predicate<BlockState> opaque) { this.opaque = opaque; }

        public Predicate<BlockState> isOpaque() { return opaque; }
    }
}
