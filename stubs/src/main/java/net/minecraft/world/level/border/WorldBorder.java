// Stand-in for Minecraft's net.minecraft.world.level.border.WorldBorder, written from the mod's callers.
package net.minecraft.world.level.border;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;

public class WorldBorder {
    /**
     * The border stays centered at zero at a fixed size; Minecraft's can be moved and resized.
     */
    private double centerX;
    private double centerZ;
    private double size = 5.9999968E7;

    public double getSize() { return size; }
    public double getMinX() { return centerX - size / 2; }
    public double getMaxX() { return centerX + size / 2; }
    public double getMinZ() { return centerZ - size / 2; }
    public double getMaxZ() { return centerZ + size / 2; }

    public boolean isWithinBounds(double x, double z) { return x >= getMinX() && x < getMaxX() && z >= getMinZ() && z < getMaxZ(); }
    public boolean isWithinBounds(BlockPos p) { return isWithinBounds(p.getX(), p.getZ()) && isWithinBounds(p.getX() + 1, p.getZ() + 1); }
    public boolean isWithinBounds(AABB b) { return b.maxX > getMinX() && b.minX < getMaxX() && b.maxZ > getMinZ() && b.minZ < getMaxZ(); }
    public boolean m_61937_(BlockPos p) { return isWithinBounds(p); }
    public boolean m_61935_(AABB b) { return isWithinBounds(b); }
}
