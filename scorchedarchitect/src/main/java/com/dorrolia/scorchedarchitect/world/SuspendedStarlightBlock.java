package com.dorrolia.scorchedarchitect.world;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;

/**
 * A glass-like light block holding a floating star. Its block entity carries no data; it only
 * anchors the star's renderer, so a block written without one (by terrain or a ruin template) is
 * given one again when its chunk loads.
 */
public final class SuspendedStarlightBlock extends Block implements EntityBlock {
    public SuspendedStarlightBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    /** Like glass, the faces between two of these blocks are not drawn. */
    @Override
    protected boolean skipRendering(BlockState state, BlockState adjacent, Direction side) {
        return adjacent.is(this) || super.skipRendering(state, adjacent, side);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new Core(pos, state);
    }

    /** Adds the missing star anchor of every suspended starlight in the chunk. */
    public static void restoreMissingCores(LevelChunk chunk) {
        LevelChunkSection[] sections = chunk.getSections();
        ChunkPos chunkPos = chunk.getPos();
        int x0 = chunkPos.getMinBlockX();
        int z0 = chunkPos.getMinBlockZ();
        for (int i = 0; i < sections.length; i++) {
            LevelChunkSection section = sections[i];
            if (!section.maybeHas(SuspendedStarlightBlock::starlight)) continue;
            int y0 = chunk.getSectionYFromSectionIndex(i) << 4;
            for (int y = 0; y < 16; y++) for (int x = 0; x < 16; x++) for (int z = 0; z < 16; z++) {
                BlockState state = section.getBlockState(x, y, z);
                if (!starlight(state)) continue;
                BlockPos pos = new BlockPos(x0 + x, y0 + y, z0 + z);
                if (!(chunk.getBlockEntity(pos) instanceof Core)) chunk.setBlockEntity(new Core(pos, state));
            }
        }
    }

    private static boolean starlight(BlockState state) {
        return state.getBlock() instanceof SuspendedStarlightBlock;
    }

    /** The render anchor of the floating star. */
    public static final class Core extends BlockEntity {
        public Core(BlockPos pos, BlockState state) {
            super(WorldContent.STAR_CORES.get(), pos, state);
        }
    }
}
