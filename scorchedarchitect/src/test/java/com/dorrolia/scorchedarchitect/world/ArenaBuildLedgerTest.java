/*
 * Sets up an arena level on a fresh server and records one placement through
 * ArenaBuildLedger.placed. After saving, it builds a second level for the same dimension and
 * checks that the ledger still knows the edit and that, once ready reports true, the original
 * stair is back.
 */
package com.dorrolia.scorchedarchitect.world;

import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.UUID;

import com.mojang.authlib.GameProfile;
import host.FlatGenerator;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.block.state.properties.StairsShape;
import net.minecraft.world.level.dimension.DimensionType;
import net.neoforged.neoforge.common.util.BlockSnapshot;
import net.neoforged.neoforge.event.level.BlockEvent;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A player's arena edit is journalled, survives the level being saved and reopened, and cleanup puts the original back. */
class ArenaBuildLedgerTest {
    @TempDir Path dir;

    @Test
    void savedJournalRestoresTheExactOriginalStateAfterReload() {
        MinecraftServer server = new MinecraftServer(dir, 0L);
        BlockPos pos = new BlockPos(10, 180, 10);
        // A stair with non-default facing, half and shape, so a restore that lost any property
        // would yield a different state.
        BlockState original = Blocks.POLISHED_BLACKSTONE_BRICK_STAIRS.defaultBlockState()
                .setValue(StairBlock.FACING, Direction.SOUTH).setValue(StairBlock.HALF, Half.TOP).setValue(StairBlock.SHAPE, StairsShape.OUTER_LEFT);

        ServerLevel arena = arena(server);
        arena.setBlock(pos, original, Block.UPDATE_ALL);
        // The snapshot is taken before the glass goes in, so it holds the stair the journal must
        // keep.
        BlockSnapshot before = BlockSnapshot.create(arena.dimension(), arena, pos);
        arena.setBlock(pos, Blocks.GLASS.defaultBlockState(), Block.UPDATE_ALL);
        ArenaBuildLedger.placed(new BlockEvent.EntityPlaceEvent(before, Blocks.STONE.defaultBlockState(),
                new ServerPlayer(server, arena, new GameProfile(UUID.randomUUID(), "Builder"))));
        arena.save();

        // A second ServerLevel object for the same dimension, on the same server and directory,
        // models the level being reopened.
        ServerLevel reopened = arena(server);
        reopened.setBlock(pos, Blocks.GLASS.defaultBlockState(), Block.UPDATE_ALL);
        assertTrue(ArenaBuildLedger.edited(reopened, pos));
        assertTrue(ArenaBuildLedger.ready(reopened));
        // Block states are shared instances, so assertSame passes only for the identical facing,
        // half and shape.
        assertSame(original, reopened.getBlockState(pos));
    }

    private static ServerLevel arena(MinecraftServer server) {
        return new ServerLevel(server, WorldContent.ARENA, DimensionType.OVERWORLD, FlatGenerator.overworld(), 0L);
    }
}
