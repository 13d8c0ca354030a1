// Stand-in for Minecraft's net.minecraft.world.level.LevelHeightAccessor, written from the mod's callers.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

public interface LevelHeightAccessor {
    int getHeight();
    int getMinY();

    default int getMaxY() { return getMinY() + getHeight() - 1; }
    default int m_151558_() { return getMaxY() + 1; }
    /**
     * Shifts the height alone, while Minecraft counts from the lowest to the highest section:
     * height 24 from y 0 gives 1 here, 2 there.
     */
    default int getSectionsCount() { return getHeight() >> 4; }
    default int getMinSectionY() { return getMinY() >> 4; }
    default int getSectionIndex(int y) { return (y >> 4) - getMinSectionY(); }
    default int getSectionYFromSectionIndex(int index) { return index + getMinSectionY(); }
    default boolean isOutsideBuildHeight(BlockPos pos) { return isOutsideBuildHeight(pos.getY()); }
    default boolean isOutsideBuildHeight(int y) { return y < getMinY() || y > getMaxY(); }
    default boolean m_151570_(BlockPos pos) { return isOutsideBuildHeight(pos); }
}
