// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.structures.JungleTempleStructure, written from the mod's callers.
package net.minecraft.world.level.levelgen.structure.structures;

import java.util.List;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

/** The jungle pyramid: one piece, set on the ground at the corner of its start chunk. */
public class JungleTempleStructure extends Structure {
    /** The start this structure makes in a chunk whose ground is at groundY. */
    public StructureStart generate(ChunkPos chunk, int groundY) {
        return new StructureStart(this, chunk, List.of(new JungleTemplePiece(chunk.getMinBlockX(), groundY, chunk.getMinBlockZ())));
    }
}
