// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.StructureStart, written from the mod's callers.
package net.minecraft.world.level.levelgen.structure;

import java.util.List;
import net.minecraft.world.level.ChunkPos;

public final class StructureStart {
    public static final StructureStart INVALID_START = new StructureStart(null, new ChunkPos(0, 0), List.of());

    private final Structure structure;
    private final ChunkPos chunkPos;
    private final List<StructurePiece> pieces;

    public StructureStart(Structure structure, ChunkPos chunkPos, List<StructurePiece> pieces) {
        this.structure = structure;
        this.chunkPos = chunkPos;
        this.pieces = List.copyOf(pieces);
    }

    public ChunkPos getChunkPos() { return chunkPos; }
    public List<StructurePiece> getPieces() { return pieces; }
    public boolean isValid() { return !pieces.isEmpty(); }
    /** Builds the pieces that reach into the chunk being decorated (box), as chunk generation does for each start. */
    public void placeInChunk(net.minecraft.world.level.WorldGenLevel level, net.minecraft.world.level.StructureManager structures,
            net.minecraft.world.level.chunk.ChunkGenerator generator, net.minecraft.util.RandomSource random, BoundingBox box, ChunkPos chunk) {
        if (pieces.isEmpty()) return;
        BoundingBox whole = pieces.get(0).getBoundingBox();
        // The pivot here is the first piece's min corner; Minecraft uses that box's centre in X
        // and Z with its min Y, and also calls the structure's afterPlace after the pieces.
        net.minecraft.core.BlockPos pivot = new net.minecraft.core.BlockPos(whole.minX(), whole.minY(), whole.minZ());
        for (StructurePiece piece : pieces) {
            if (piece.getBoundingBox().intersects(box)) piece.postProcess(level, structures, generator, random, box, chunk, pivot);
        }
    }
    public BoundingBox getBoundingBox() {
        int x0 = Integer.MAX_VALUE, y0 = Integer.MAX_VALUE, z0 = Integer.MAX_VALUE, x1 = Integer.MIN_VALUE, y1 = Integer.MIN_VALUE, z1 = Integer.MIN_VALUE;
        for (StructurePiece p : pieces) {
            BoundingBox b = p.getBoundingBox();
            x0 = Math.min(x0, b.minX()); y0 = Math.min(y0, b.minY()); z0 = Math.min(z0, b.minZ());
            x1 = Math.max(x1, b.maxX()); y1 = Math.max(y1, b.maxY()); z1 = Math.max(z1, b.maxZ());
        }
        // With no pieces this stub gives a zero box; Minecraft throws instead.
        return pieces.isEmpty() ? new BoundingBox(0, 0, 0, 0, 0, 0) : new BoundingBox(x0, y0, z0, x1, y1, z1);
    }
}
