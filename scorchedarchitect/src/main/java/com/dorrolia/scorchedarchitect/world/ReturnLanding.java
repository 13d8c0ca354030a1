/*
 * Builds the fixed landing structure for the arena's way home once per level, and reports which
 * blocks belong to it. ensure() runs only while the way home is available. It writes planned()
 * into the box x -7..6, z -58..-47, y 170..200, then sets a saved flag so it never builds again.
 * reserved() answers true for positions in that same box only once the flag is set. planned()
 * depends only on position, with h measured from y 176.
 */
package com.dorrolia.scorchedarchitect.world;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The landing below the sealed way home. {@link #planned(int,int,int)} is the
 * complete blueprint; {@link #ensure(ServerLevel)} places it into the arena once.
 */
public final class ReturnLanding {
    private ReturnLanding() {}

    /**
     * Saved flag stored as an integer Version. Any value of 1 or more reads as built; a missing
     * tag reads as 0, not built.
     */
    private static final class State extends PortSavedData {
        boolean built;
        static State load(CompoundTag tag) {
            State state = new State();
            state.built = tag.getIntOr("Version", 0) >= 1;
            return state;
        }
        @Override public CompoundTag save(CompoundTag tag) {
            tag.putInt("Version", built ? 1 : 0);
            return tag;
        }
    }

    public static boolean reserved(ServerLevel level, BlockPos p) {
        // Outside the arena or the landing box this is false without touching saved data. Inside
        // the box it reports whether the landing has been built.
        if (!level.dimension().equals(WorldContent.ARENA)
                || p.getX() < -7 || p.getX() > 6
                || p.getZ() < -58 || p.getZ() > -47
                || p.getY() < 170 || p.getY() > 200) {
            return false;
        }
        return level.getDataStorage().computeIfAbsent(PortSavedData.type(
                "scorchedarchitect_return_landing", State::new, State::load)).built;
    }

    public static void ensure(ServerLevel level) {
        if (!level.dimension().equals(WorldContent.ARENA) || !ReturnJourney.available(level)) {
            return;
        }
        State state = level.getDataStorage().computeIfAbsent(PortSavedData.type(
                "scorchedarchitect_return_landing", State::new, State::load));
        if (state.built) {
            return;
        }
        // getChunk loads the four chunks that hold the box, so every setBlock below lands in a
        // loaded chunk.
        for (int cx = -1; cx <= 0; cx++) {
            for (int cz = -4; cz <= -3; cz++) {
                level.getChunk(cx, cz);
            }
        }
        for (int x = -7; x <= 6; x++) {
            for (int z = -58; z <= -47; z++) {
                for (int y = 170; y <= 200; y++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    // Positions holding a block entity are left unchanged.
                    if (level.getBlockEntity(pos) != null) {
                        continue;
                    }
                    // h is height relative to y 176, so the box spans h -6 to 24. A null plan
                    // leaves the existing block in place.
                    int h = y - 176;
                    BlockState block = planned(x, h, z);
                    if (block != null) {
                        level.setBlock(pos, block, Block.UPDATE_ALL);
                    }
                }
            }
        }
        // Set only after the whole box is written, and marked dirty so the flag is saved.
        state.built = true;
        state.setDirty();
    }

    /**
     * ax = |x + 0.5| mirrors the layout across the line between x -1 and x 0: x 3 and x -4 both
     * give 3.5, so ax <= 3.5 means x -4..3. At or below h 0, only the foundation (z -56..-50, x
     * -6..5, h -4..0) is written and all else is left alone. Above h 0, anything outside the plan
     * becomes air, clearing the box.
     */
    static BlockState planned(int x, int h, int z) {
        double ax = Math.abs(x + 0.5D);
        BlockState stone = Blocks.POLISHED_BLACKSTONE_BRICKS.defaultBlockState();
        BlockState cut = WorldContent.CUT_BLACK_SANDSTONE.get().defaultBlockState();
        BlockState carved =
                WorldContent.CHISELED_BLACK_SANDSTONE.get().defaultBlockState();
        if (h <= 0) {
            if (z > -50 || z < -56 || ax > 5.5D || h < -4) {
                return null;
            } else {
                return h == -4 ? cut : stone;
            }
        }
        BlockState air = Blocks.AIR.defaultBlockState();
        // Two steps at z -48 and -49 rise northward to the platform.
        if (h == 1 && z == -48 && ax <= 3.5D) {
            return Blocks.POLISHED_BLACKSTONE_BRICK_STAIRS.defaultBlockState()
                    .setValue(StairBlock.FACING, Direction.NORTH);
        }
        if (z == -49 && ax <= 3.5D) {
            if (h == 1) return stone;
            if (h == 2) return Blocks.POLISHED_BLACKSTONE_BRICK_STAIRS
                    .defaultBlockState().setValue(StairBlock.FACING, Direction.NORTH);
        }
        // Platform deck: stone at h 1, then at h 2 tiles framed by cut sandstone on both sides and
        // along the far z -56 edge.
        if (z <= -50 && z >= -56 && ax <= 5.5D && h <= 2) {
            if (h == 1) return stone;
            return ax == 5.5D || z == -56 ? cut
                    : WorldContent.SOVEREIGN_TILES.get().defaultBlockState();
        }
        if (h == 3 && ax == 5.5D && z <= -50 && z >= -56) {
            return Blocks.POLISHED_BLACKSTONE_BRICK_WALL.defaultBlockState();
        }
        // Columns at z -54 and -55 on each side: carved caps at h 3 and 8, cut on the inner face
        // and basalt on the outer. A sea lantern sits at h 6 on the outer face of z -54, for
        // example at x 3 or -4, y 182.
        if ((z == -54 || z == -55) && ax >= 2.5D && ax <= 3.5D && h >= 3 && h <= 8) {
            if (h == 3 || h == 8) return carved;
            else {
                if (ax == 3.5D && h == 6 && z == -54) {
                    return Blocks.SEA_LANTERN.defaultBlockState();
                }
                return ax == 2.5D ? cut : Blocks.POLISHED_BASALT.defaultBlockState();
            }
        } else if (z == -54 || z == -55) {
            return h == 9 && ax <= 3.5D && ax >= 1.5D ? cut
                    : h == 10 && ax <= 2.5D
                    ? ax == 0.5D && z == -54 ? Blocks.DARK_PRISMARINE.defaultBlockState()
                    : carved : h == 11 && ax <= 1.5D
                    ? Blocks.POLISHED_BLACKSTONE_BRICK_SLAB.defaultBlockState() : air;
        } else {
            return air;
        }
    }
}
