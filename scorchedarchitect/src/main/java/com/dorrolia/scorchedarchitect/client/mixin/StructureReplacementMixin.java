/*
 * At the head of StructureStart.placeInChunk, asks CustomRuins whether it replaces this structure
 * and cancels this chunk's placement if it does. The query uses the whole structure's bounding box
 * and start chunk rather than the per-chunk box argument.
 */
package com.dorrolia.scorchedarchitect.client.mixin;

import com.dorrolia.scorchedarchitect.world.CustomRuins;

import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Cancels vanilla structure placement in a chunk when custom ruins replace the whole structure.
 */
@Mixin(StructureStart.class)
public abstract class StructureReplacementMixin {
    /**
     * Shadowed final field of StructureStart holding the structure being placed, which the
     * CustomRuins lookup needs.
     */
    @Shadow @Final private Structure structure;

    @Inject(method = "placeInChunk", at = @At("HEAD"), cancellable = true)
    private void architect$replace(WorldGenLevel level, StructureManager manager, ChunkGenerator generator,
            RandomSource random, BoundingBox box, ChunkPos chunk, CallbackInfo ci) {
        StructureStart start = (StructureStart) (Object) this;
        // The start's full bounding box, not the box argument, which limits placement to the
        // current chunk. Every chunk of one structure therefore passes the same extent and start
        // chunk.
        BoundingBox whole = start.getBoundingBox();
        if (CustomRuins.replaces(level, structure, whole.minX(), whole.minZ(), whole.maxX(), whole.maxZ(),
                start.getChunkPos().x(), start.getChunkPos().z())) {
            // Cancelling at the head skips all of this structure's placement in this chunk.
            ci.cancel();
        }
    }

}
