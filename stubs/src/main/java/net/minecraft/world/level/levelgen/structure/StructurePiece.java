// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.StructurePiece, written from the mod's callers.
package net.minecraft.world.level.levelgen.structure;

import net.minecraft.world.level.ChunkPos;

public abstract class StructurePiece {
    protected BoundingBox boundingBox;

    protected StructurePiece(BoundingBox boundingBox) { this.boundingBox = boundingBox; }

    public BoundingBox getBoundingBox() { return boundingBox; }

    /** Builds the part of the piece inside box (the chunk being decorated). */
    public abstract void postProcess(net.minecraft.world.level.WorldGenLevel level, net.minecraft.world.level.StructureManager structures,
            net.minecraft.world.level.chunk.ChunkGenerator generator, net.minecraft.util.RandomSource random, BoundingBox box,
            ChunkPos chunk, net.minecraft.core.BlockPos pivot);
}
