/*
 * Builds the brazier as blocks relative to its origin: a stepped bowl from y -4 to 0, a rim ring
 * and soil bed at y 1, four corner posts up to y 4, a two-block chain below, and fire over the
 * soil. Blocks are keyed by coordinate, so a later put replaces the material while the cell keeps
 * its first insertion order. The result is an unmodifiable copy.
 */
package com.dorrolia.scorchedarchitect.core;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Immutable block blueprint for the legacy brazier. */
public final class LegacyBrazierPlan {
    public enum Material { BRICK, STONE, CARVED, WALL, CHAIN, SOIL, FIRE }
    public record Block(int x, int y, int z, Material material) {}

    private LegacyBrazierPlan() {
    }

    public static List<Block> blocks() {
        Map<String, Block> plan = new LinkedHashMap<>();
        for (int y = -4; y <= 0; y++) {
            // Radius is 0 for y -4 and -3, 1 for y -2 and -1, and 2 for y 0. The |x| + |z| <=
            // radius + 1 test keeps the full 3x3 at radius 1 but drops the four corners at radius
            // 2.
            int radius = y <= -3 ? 0 : y <= -1 ? 1 : 2;
            for (int x = -radius; x <= radius; x++) {
                for (int z = -radius; z <= radius; z++) {
                    if (Math.abs(x) + Math.abs(z) <= radius + 1) {
                        // In Java, -3 % 2 is -1, so odd layers are brick and even layers,
                        // including negative ones, are stone.
                        put(plan, x, y, z, y % 2 == 0 ? Material.STONE : Material.BRICK);
                    }
                }
            }
        }
        for (int x = -3; x <= 3; x++) {
            for (int z = -3; z <= 3; z++) {
                int horizontal = Math.max(Math.abs(x), Math.abs(z));
                // The rim keeps every ring cell except the four 3,3 corners, whose |x| + |z| is 6.
                if (horizontal == 3 && Math.abs(x) + Math.abs(z) <= 5) {
                    put(plan, x, 1, z, Material.CARVED);
                }
                if (horizontal <= 2) {
                    put(plan, x, 1, z, horizontal <= 1 ? Material.SOIL : Material.STONE);
                }
            }
        }
        for (int side : new int[] {-1, 1}) {
            for (int depth : new int[] {-1, 1}) {
                put(plan, side * 2, 2, depth * 2, Material.CARVED);
                put(plan, side * 2, 3, depth * 2, Material.WALL);
                put(plan, side * 2, 4, depth * 2, Material.STONE);
            }
        }
        put(plan, 0, -5, 0, Material.CHAIN);
        put(plan, 0, -6, 0, Material.CHAIN);
        for (int x = -1; x <= 1; x++) {
            for (int z = -1; z <= 1; z++) {
                put(plan, x, 2, z, Material.FIRE);
            }
        }
        return List.copyOf(plan.values());
    }

    /**
     * The key joins the three coordinates with ':'; it decides which blocks overwrite each other.
     */
    private static void put(Map<String, Block> plan, int x, int y, int z, Material material) {
        plan.put(x + ":" + y + ":" + z, new Block(x, y, z, material));
    }
}
