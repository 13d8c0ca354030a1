/*
 * Places three beam junctions in a flat server level, west first with east and above as its
 * neighbours, then clears east. It checks the west block's LINKS value after the placements and
 * again after the removal.
 */
package com.dorrolia.scorchedarchitect.world;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;

import host.FlatGenerator;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.dimension.DimensionType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Junction blocks placed in a server level join their neighbours through the level's shape updates. */
class StellarJunctionLevelTest {
    @TempDir Path dir;

    @Test
    void beamsLinkWhenPlacedSideBySideAndUnlinkWhenOneIsRemoved() {
        MinecraftServer server = new MinecraftServer(dir, 0L);
        ServerLevel level = new ServerLevel(server, Level.OVERWORLD, DimensionType.OVERWORLD, FlatGenerator.overworld(), 0L);
        // Built directly from properties with noOcclusion, with no registry involved.
        StellarJunction beam = new StellarJunction(BlockBehaviour.Properties.of().noOcclusion(), StellarJunction.Kind.BEAM);
        BlockPos west = new BlockPos(3, 80, 5), east = west.east(), above = west.above();

        // West goes in first, so its links can only come from the updates sent when east and above
        // are placed.
        level.setBlock(west, beam.defaultBlockState(), Block.UPDATE_ALL);
        level.setBlock(east, beam.defaultBlockState(), Block.UPDATE_ALL);
        level.setBlock(above, beam.defaultBlockState(), Block.UPDATE_ALL);
        // EAST is bit 32 and UP is bit 2 of LINKS; the block read back carries both.
        assertEquals(32 | 2, level.getBlockState(west).getValue(StellarJunction.LINKS));

        // UPDATE_ALL notifies neighbours, so removing east reaches west and leaves only the UP bit
        // 2.
        level.setBlock(east, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        assertEquals(2, level.getBlockState(west).getValue(StellarJunction.LINKS));
    }
}
