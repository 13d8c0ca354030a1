package com.dorrolia.scorchedarchitect.core;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Caged brazier: a fire on a soil hearth, enclosed by bars between two slab
 * rings, with a capstone and chains above and below. Same layout convention
 * as {@link BrazierPlan}.
 */
public final class CageBrazierPlan {
    public enum Material { BRICK, STONE, CARVED, WALL, CHAIN, SOIL, FIRE, BARS, SLAB }

    public record Block(int x, int y, int z, Material material) {}

    private CageBrazierPlan() {}

    public static List<Block> blocks() {
        Map<String, Block> byKey = new LinkedHashMap<>();
        // No two placements share a position, so the plan holds 72 blocks: 64 in the ring and 8 on
        // the centre column.
        put(byKey, 0, -2, 0, Material.CHAIN);
        put(byKey, 0, -1, 0, Material.CARVED);
        put(byKey, 0, 0, 0, Material.SOIL);
        for (int x = -1; x <= 1; x++)
            for (int z = -1; z <= 1; z++) {
                // Without this skip, the ring's slab would replace the soil hearth and bars would
                // fill the fire's column.
                if (x == 0 && z == 0) continue;
                put(byKey, x, 0, z, Material.SLAB);
                for (int y = 1; y <= 6; y++) put(byKey, x, y, z, Material.BARS);
                put(byKey, x, 7, z, Material.SLAB);
            }
        put(byKey, 0, 1, 0, Material.FIRE);
        put(byKey, 0, 7, 0, Material.CARVED);
        put(byKey, 0, 8, 0, Material.WALL);
        put(byKey, 0, 9, 0, Material.CHAIN);
        put(byKey, 0, 10, 0, Material.CHAIN);
        // Centre cells at y=2..6 stay empty above the fire.
        return List.copyOf(byKey.values());
    }

    private static void put(Map<String, Block> byKey, int x, int y, int z, Material material) {
        byKey.put(x + ":" + y + ":" + z, new Block(x, y, z, material));
    }
}
