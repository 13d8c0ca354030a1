/*
 * Precomputes collision shapes once, in the static initializer, for three families of connective
 * blocks, each indexed by a six-bit side mask. FLUTES holds the fluted pieces, CACHE[0] the copper
 * pieces and CACHE[1] the rail pieces. Each entry is built by joining a fixed core with one arm
 * per set bit and is then optimized. fluted and shape only read the arrays, so callers pay for no
 * shape building at lookup time and must pass a mask from 0 to 63.
 */
package com.dorrolia.scorchedarchitect.world;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Cached collision shapes for the connective hardware, indexed by a six-bit side mask
 * (down, up, north, south, west, east).
 */
final class JunctionProfiles {
    /**
     * One entry per side mask, filled by the first loop for masks 1 to 63 only, so index 0 is
     * never assigned.
     */
    private static final VoxelShape[] FLUTES = new VoxelShape[64];
    /**
     * Row 0 holds the copper shapes and row 1 the rail shapes, each with 64 masks.
     */
    private static final VoxelShape[][] CACHE;

    static {
        // Six half-block pieces in mask bit order, each running eight pixels from one face to the
        // centre. Each is a 10 by 10 trunk plus twelve thin ribs standing out two pixels on its
        // four sides.
        VoxelShape[] parts = new VoxelShape[] {
                boxes(
                        3, 0, 3, 13, 8, 13,
                        1, 0, 2, 3, 8, 4, 1, 0, 7, 3, 8, 9, 1, 0, 12, 3, 8, 14,
                        13, 0, 2, 15, 8, 4, 13, 0, 7, 15, 8, 9, 13, 0, 12, 15, 8, 14,
                        5, 0, 1, 7, 8, 3, 10, 0, 1, 12, 8, 3,
                        5, 0, 13, 7, 8, 15, 10, 0, 13, 12, 8, 15),
                boxes(
                        3, 8, 3, 13, 16, 13,
                        1, 8, 2, 3, 16, 4, 1, 8, 7, 3, 16, 9, 1, 8, 12, 3, 16, 14,
                        13, 8, 2, 15, 16, 4, 13, 8, 7, 15, 16, 9, 13, 8, 12, 15, 16, 14,
                        5, 8, 1, 7, 16, 3, 10, 8, 1, 12, 16, 3,
                        5, 8, 13, 7, 16, 15, 10, 8, 13, 12, 16, 15),
                boxes(
                        3, 3, 0, 13, 13, 8,
                        1, 2, 0, 3, 4, 8, 1, 7, 0, 3, 9, 8, 1, 12, 0, 3, 14, 8,
                        13, 2, 0, 15, 4, 8, 13, 7, 0, 15, 9, 8, 13, 12, 0, 15, 14, 8,
                        5, 1, 0, 7, 3, 8, 10, 1, 0, 12, 3, 8,
                        5, 13, 0, 7, 15, 8, 10, 13, 0, 12, 15, 8),
                boxes(
                        3, 3, 8, 13, 13, 16,
                        1, 2, 8, 3, 4, 16, 1, 7, 8, 3, 9, 16, 1, 12, 8, 3, 14, 16,
                        13, 2, 8, 15, 4, 16, 13, 7, 8, 15, 9, 16, 13, 12, 8, 15, 14, 16,
                        5, 1, 8, 7, 3, 16, 10, 1, 8, 12, 3, 16,
                        5, 13, 8, 7, 15, 16, 10, 13, 8, 12, 15, 16),
                boxes(
                        0, 3, 3, 8, 13, 13,
                        0, 1, 2, 8, 3, 4, 0, 1, 7, 8, 3, 9, 0, 1, 12, 8, 3, 14,
                        0, 13, 2, 8, 15, 4, 0, 13, 7, 8, 15, 9, 0, 13, 12, 8, 15, 14,
                        0, 5, 1, 8, 7, 3, 0, 10, 1, 8, 12, 3,
                        0, 5, 13, 8, 7, 15, 0, 10, 13, 8, 12, 15),
                boxes(
                        8, 3, 3, 16, 13, 13,
                        8, 1, 2, 16, 3, 4, 8, 1, 7, 16, 3, 9, 8, 1, 12, 16, 3, 14,
                        8, 13, 2, 16, 15, 4, 8, 13, 7, 16, 15, 9, 8, 13, 12, 16, 15, 14,
                        8, 5, 1, 16, 7, 3, 8, 10, 1, 16, 12, 3,
                        8, 5, 13, 16, 7, 15, 8, 10, 13, 16, 12, 15)
        };
        for (int mask = 1; mask < 64; mask++) {
            int connections = mask;
            // A single connection also fills the opposite side so the piece runs straight through.
            if (Integer.bitCount(mask) == 1) {
                // XOR with 1 pairs bits 0/1, 2/3 and 4/5, which are the opposite faces. For
                // example, mask 0b000100 (north) has two trailing zeros, 2^1 is 3, so south is
                // added and the connections become 0b001100.
                connections |= 1 << (Integer.numberOfTrailingZeros(mask) ^ 1);
            }
            VoxelShape shape = Shapes.empty();
            for (int index = 0; index < parts.length; index++) {
                if ((connections & (1 << index)) != 0) {
                    shape = Shapes.or(shape, parts[index]);
                }
            }
            // Optimizing merges the unioned boxes once here, so the lookups hand out the already
            // simplified shape.
            FLUTES[mask] = shape.optimize();
        }

        CACHE = new VoxelShape[2][64];
        VoxelShape copperCore = boxes(5, 5, 5, 11, 11, 11);
        // Each copper arm is two plates at the core's edges plus a bar between them, reaching from
        // the core to the face.
        VoxelShape[] copperArms = new VoxelShape[] {
                boxes(5, 0, 5, 6, 5, 11, 10, 0, 5, 11, 5, 11, 6, 0, 7, 10, 5, 9),
                boxes(5, 11, 5, 6, 16, 11, 10, 11, 5, 11, 16, 11, 6, 11, 7, 10, 16, 9),
                boxes(5, 5, 0, 11, 6, 5, 5, 10, 0, 11, 11, 5, 7, 6, 0, 9, 10, 5),
                boxes(5, 5, 11, 11, 6, 16, 5, 10, 11, 11, 11, 16, 7, 6, 11, 9, 10, 16),
                boxes(0, 5, 5, 5, 6, 11, 0, 10, 5, 5, 11, 11, 0, 6, 7, 5, 10, 9),
                boxes(11, 5, 5, 16, 6, 11, 11, 10, 5, 16, 11, 11, 11, 6, 7, 16, 10, 9)
        };
        // Mask 0 leaves the 6 by 6 by 6 core alone.
        for (int mask = 0; mask < 64; mask++) {
            VoxelShape shape = copperCore;
            for (int index = 0; index < 6; index++) {
                if ((mask & (1 << index)) != 0) {
                    shape = Shapes.or(shape, copperArms[index]);
                }
            }
            CACHE[0][mask] = shape.optimize();
        }

        // A full-height 4 by 4 post with two collars at heights 2 to 4 and 12 to 14. Horizontal
        // arms attach at those collars.
        VoxelShape railCore = boxes(6, 0, 6, 10, 16, 10, 5, 2, 5, 11, 4, 11, 5, 12, 5, 11, 14, 11);
        // The down and up arms are empty because the post already spans the full height. Each
        // horizontal arm adds two bars at the collar heights plus a strut between them.
        VoxelShape[] railArms = new VoxelShape[] {
                boxes(),
                boxes(),
                boxes(6, 2, 0, 10, 4, 6, 6, 12, 0, 10, 14, 6, 7, 4, 1, 9, 12, 3),
                boxes(6, 2, 10, 10, 4, 16, 6, 12, 10, 10, 14, 16, 7, 4, 13, 9, 12, 15),
                boxes(0, 2, 6, 6, 4, 10, 0, 12, 6, 6, 14, 10, 1, 4, 7, 3, 12, 9),
                boxes(10, 2, 6, 16, 4, 10, 10, 12, 6, 16, 14, 10, 13, 4, 7, 15, 12, 9)
        };
        for (int mask = 0; mask < 64; mask++) {
            VoxelShape shape = railCore;
            for (int index = 0; index < 6; index++) {
                if ((mask & (1 << index)) != 0) {
                    shape = Shapes.or(shape, railArms[index]);
                }
            }
            // Unconnected vertical ends get a cap.
            if ((mask & 1) == 0) {
                shape = Shapes.or(shape, Block.box(5, 0, 5, 11, 2, 11));
            }
            // Bit 1 is up. Mask 0 therefore gets caps at both the bottom and the top.
            if ((mask & 2) == 0) {
                shape = Shapes.or(shape, Block.box(5, 14, 5, 11, 16, 11));
            }
            CACHE[1][mask] = shape.optimize();
        }
    }

    /**
     * Plain array read with no bounds check. A mask outside 0 to 63 throws, and mask 0 returns the
     * unset entry.
     */
    static VoxelShape fluted(int mask) {
        return FLUTES[mask];
    }

    /**
     * The boolean picks the CACHE row, so the same mask gives a copper or a rail shape.
     */
    static VoxelShape shape(boolean rail, int mask) {
        return CACHE[rail ? 1 : 0][mask];
    }

    /**
     * Reads the arguments six at a time as min x, y, z and max x, y, z in Block.box pixel units. A
     * count that is not a multiple of six throws, and no arguments yields an empty shape, as the
     * rail's vertical arms use.
     */
    private static VoxelShape boxes(double... values) {
        VoxelShape shape = Shapes.empty();
        for (int index = 0; index < values.length; index += 6) {
            shape = Shapes.or(shape, Block.box(
                    values[index], values[index + 1], values[index + 2],
                    values[index + 3], values[index + 4], values[index + 5]));
        }
        return shape;
    }
}
