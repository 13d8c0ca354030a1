// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.structures.JungleTemplePiece, written from the mod's callers.
package net.minecraft.world.level.levelgen.structure.structures;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;

/** The pyramid's one piece (12 wide, 10 high, 15 deep): plain cobblestone walls, floor and roof around an empty hall. */
public class JungleTemplePiece extends StructurePiece {
    public JungleTemplePiece(int x, int y, int z) {
        super(new BoundingBox(x, y, z, x + 11, y + 9, z + 14));
    }

    @Override
    public void postProcess(WorldGenLevel level, StructureManager structures, ChunkGenerator generator, RandomSource random,
            BoundingBox box, ChunkPos chunk, BlockPos pivot) {
        // Minecraft's piece first moves its box to the average ground height and builds nothing
        // until it can; this stub builds at the box as constructed.
        BoundingBox b = boundingBox;
        for (int x = b.minX(); x <= b.maxX(); x++)
            for (int y = b.minY(); y <= b.maxY(); y++)
                for (int z = b.minZ(); z <= b.maxZ(); z++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    if (!box.isInside(pos)) continue;
                    boolean shell = x == b.minX() || x == b.maxX() || y == b.minY() || y == b.maxY() || z == b.minZ() || z == b.maxZ();
                    level.setBlock(pos, shell ? Blocks.COBBLESTONE.defaultBlockState() : Blocks.AIR.defaultBlockState(), 2);
                }
    }
}
