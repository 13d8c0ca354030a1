package com.dorrolia.scorchedarchitect.world;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.UUID;

import com.mojang.authlib.GameProfile;
import host.FlatGenerator;
import host.Session;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.dimension.DimensionType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A chart cabinet's drawers step open while someone looks inside and step shut after, one stage per scheduled tick. */
class ChartCabinetTest {
    @TempDir Path dir;

    @Test
    void drawersOpenWhileViewedAndCloseAfter() {
        Session.get();
        MinecraftServer server = new MinecraftServer(dir, 0L);
        ServerLevel level = new ServerLevel(server, Level.OVERWORLD, DimensionType.OVERWORLD, FlatGenerator.overworld(), 0L);
        BlockPos pos = new BlockPos(4, 70, 4);
        level.setBlock(pos, CivilizationBlocks.CHART_CABINET.get().defaultBlockState(), Block.UPDATE_ALL);
        ChartCabinet.InventoryEntity drawers = (ChartCabinet.InventoryEntity) level.getBlockEntity(pos);
        ServerPlayer viewer = new ServerPlayer(server, level, new GameProfile(UUID.randomUUID(), "Reader"));

        drawers.startOpen(viewer);
        for (int i = 0; i < 10; i++) level.tick(() -> true);
        assertEquals(3, level.getBlockState(pos).getValue(ChartCabinet.DRAWER));
        drawers.stopOpen(viewer);
        for (int i = 0; i < 10; i++) level.tick(() -> true);
        assertEquals(0, level.getBlockState(pos).getValue(ChartCabinet.DRAWER));
    }
}
