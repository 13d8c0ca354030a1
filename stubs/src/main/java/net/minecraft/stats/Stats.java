// Stand-in for Minecraft's net.minecraft.stats.Stats, written from the mod's callers.
package net.minecraft.stats;

import net.minecraft.world.level.block.Block;

/** The game's statistic types the mod counts. */
public final class Stats {
    private Stats() {}
    public static final StatType<Block> BLOCK_MINED = new StatType<>("mined");
    public static final StatType<net.minecraft.world.item.Item> ITEM_USED = new StatType<>("used");
    /** ITEM_USED under its older name. */
    public static final StatType<net.minecraft.world.item.Item> f_12982_ = ITEM_USED;
}
