// Stand-in for Minecraft's com.mojang.blaze3d.systems.RenderSystem, written from the mod's callers.
package com.mojang.blaze3d.systems;

import org.joml.Matrix4fStack;
import com.mojang.blaze3d.ProjectionType;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.device.GpuDevice;
import com.mojang.renderpearl.api.pipeline.IndexType;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;

/** No GPU: state calls are kept or ignored. */
public final class RenderSystem {
    private RenderSystem() {}

    private static final GpuDevice DEVICE = new GpuDevice();
    private static final SamplerCache SAMPLERS = new SamplerCache();
    private static final Matrix4fStack MODEL_VIEW = new Matrix4fStack(16);
    private static GpuBufferSlice projection;
    private static ProjectionType projectionType = ProjectionType.PERSPECTIVE;
    private static final float[] SHADER_COLOR = {1F, 1F, 1F, 1F};

    public static GpuDevice getDevice() { return DEVICE; }
    public static SamplerCache getSamplerCache() { return SAMPLERS; }
    public static Matrix4fStack getModelViewStack() { return MODEL_VIEW; }
    public static GpuBufferSlice getProjectionMatrixBuffer() { return projection; }
    public static ProjectionType getProjectionType() { return projectionType; }
    public static void setProjectionMatrix(GpuBufferSlice buffer, ProjectionType type) { projection = buffer; projectionType = type; }
    public static RenderPipeline getCompiledPipeline(RenderPipeline pipeline) { return pipeline; }
    /**
     * Makes a new buffer on each call, where the game hands out one shared buffer for each mode.
     */
    public static AutoStorageIndexBuffer getSequentialBuffer(PrimitiveTopology topology) { return new AutoStorageIndexBuffer(); }
    public static float[] getShaderColor() { return SHADER_COLOR; }

    /** setShaderColor */
    public static void m_157429_(float r, float g, float b, float a) {
        SHADER_COLOR[0] = r; SHADER_COLOR[1] = g; SHADER_COLOR[2] = b; SHADER_COLOR[3] = a;
    }
    /** setShaderTexture */
    public static void m_157456_(int slot, net.minecraft.resources.ResourceLocation texture) {}
    /** disableScissor */
    public static void m_69471_() {}
    /** enableScissor */
    public static void m_69488_(int x, int y, int width, int height) {}

    public static final class AutoStorageIndexBuffer {
        public GpuBuffer getBuffer(int indexCount) { return new GpuBuffer("Auto Storage index buffer", 64, indexCount * 2); }
        /**
         * Always SHORT in this stub; the game's buffer moves to INT once the indices pass the
         * 16-bit range.
         */
        public IndexType type() { return IndexType.SHORT; }
    }
}
