// Stand-in for Minecraft's net.minecraft.client.renderer.LevelRenderer, written from the mod's callers.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.resource.GraphicsResourceAllocator;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import org.joml.Vector4f;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.core.BlockPos;

public class LevelRenderer implements AutoCloseable {
    private final Minecraft minecraft;
    private int visibleSectionClears;

    public LevelRenderer(Minecraft minecraft) { this.minecraft = minecraft; }

    /**
     * Renders the level for a frame. Its sky pass lets the dimension's effects draw the sky and the
     * clouds (the game's own sky and clouds, drawn when they don't, draw nothing here).
     */
    public void render(GraphicsResourceAllocator allocator, boolean outline, CameraRenderState camera, GpuBufferSlice fog,
                          Vector4f fogColor, boolean sky, boolean consistentDepth) {
        ClientLevel level = minecraft.level;
        if (level == null || !sky) return;
        var effects = level.effects();
        var mainCamera = minecraft.gameRenderer.mainCamera();
        float partial = minecraft.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        int ticks = (int) level.getGameTime();
        boolean foggy = effects.isFoggyAt(mainCamera.blockPosition().getX(), mainCamera.blockPosition().getZ());
        effects.renderSky(level, ticks, partial, mainCamera, camera.projectionMatrix, foggy, () -> {});
        effects.renderClouds(level, ticks, partial, new PoseStack(), camera.pos.x, camera.pos.y, camera.pos.z, camera.projectionMatrix);
    }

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
