// Stand-in for Minecraft's net.minecraft.client.renderer.LevelRenderer, written from the mod's callers.
package net.minecraft.client.renderer;

import net.minecraft.client.Minecraft;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.core.BlockPos;

public class LevelRenderer implements AutoCloseable {
    private final Minecraft minecraft;
    private int visibleSectionClears;

    public LevelRenderer(Minecraft minecraft) { this.minecraft = minecraft; }

    public void clearVisibleSections() { visibleSectionClears++; }
    public int visibleSectionClears() { return visibleSectionClears; }
    public void allChanged() {}

    /** getLightColor(level, pos): block light in the low half, sky light in the high half. */
    public static int m_109541_(BlockAndTintGetter level, BlockPos pos) {
        if (!(level instanceof net.minecraft.world.level.LevelReader reader)) return 0xF000F0;
        int block = Math.max(reader.getBrightness(net.minecraft.world.level.LightLayer.BLOCK, pos), level.getLightEmission(pos));
        return net.minecraft.util.LightCoordsUtil.pack(block, reader.getBrightness(net.minecraft.world.level.LightLayer.SKY, pos));
    }
    @Override public void close() {}
}
