/*
 * Builds the brazier's blocks layer by layer: a carved foot at y = -2, a brick base, a stone
 * platform ringed by carved blocks and slabs, then fire on soil at y = 2 flanked by four carved
 * posts capped with slabs. The order of put calls matters, because the centre is written after the
 * platform loop has already filled it with stone.
 */
package com.dorrolia.scorchedarchitect.core;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Block layout of the brazier relative to its centre. Blocks are keyed by
 * position, so a later placement replaces an earlier one at the same spot.
 */
public final class BrazierPlan {
    public enum Material { BRICK, STONE, CARVED, WALL, CHAIN, SOIL, FIRE, BARS, SLAB }

    public record Block(int x, int y, int z, Material material) {}

    private BrazierPlan() {}

    public static List<Block> blocks() {
        Map<String, Block> byKey = new LinkedHashMap<>();
        put(byKey, 0, -2, 0, Material.CARVED);
        // 3x3 base; the four corners, where |x| + |z| = 2, are slabs.
        for (int x = -1; x <= 1; x++) for (int z = -1; z <= 1; z++)
            put(byKey, x, -1, z, Math.abs(x) + Math.abs(z) == 2 ? Material.SLAB : Material.BRICK);
        for (int x = -2; x <= 2; x++) for (int z = -2; z <= 2; z++) {
            int r = Math.max(Math.abs(x), Math.abs(z));
            // Skips the four (±2, ±2) corners, leaving 21 cells at y = 0 and 12 ring slabs at y =
            // 1.
            if (Math.abs(x) + Math.abs(z) <= 3) {
                put(byKey, x, 0, z, r == 2 ? Material.CARVED : Material.STONE);
                if (r == 2) put(byKey, x, 1, z, Material.SLAB);
            }
        }
        // Replacing a key in a LinkedHashMap keeps its first slot, so the list order is unchanged.
        put(byKey, 0, 0, 0, Material.CARVED);
        put(byKey, 0, 1, 0, Material.SOIL);
        put(byKey, 0, 2, 0, Material.FIRE);
        for (int x : new int[]{-1, 1}) for (int z : new int[]{-1, 1}) {
            put(byKey, x, 1, z, Material.CARVED);
            put(byKey, x, 2, z, Material.SLAB);
        }
        // 53 blocks in all.
        return List.copyOf(byKey.values());
    }

    private static void put(Map<String, Block> byKey, int x, int y, int z, Material material) {
        byKey.put(x + ":" + y + ":" + z, new Block(x, y, z, material));
    }
}
