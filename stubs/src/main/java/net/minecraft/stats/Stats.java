// Stand-in for Minecraft's net.minecraft.stats.Stats, written from the mod's callers.
package net.minecraft.stats;

import net.minecraft.world.level.block.Block;

/** The game's statistic types the mod counts. */
public final class Stats {
    private Stats() {}
    public static final StatType<Block> BLOCK_MINED = new StatType<>("mined");
}
