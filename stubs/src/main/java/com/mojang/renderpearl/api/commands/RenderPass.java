// Stand-in for Minecraft's com.mojang.renderpearl.api.commands.RenderPass, written from the mod's callers.
package com.mojang.renderpearl.api.commands;

import java.util.LinkedHashMap;
import java.util.Map;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.pipeline.IndexType;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.textures.GpuSampler;
import com.mojang.renderpearl.api.textures.GpuTextureView;

/** Records what was bound and how many indexed draws were asked for; nothing reaches a GPU. */
public class RenderPass implements AutoCloseable {
    private final String label;
    private RenderPipeline pipeline;
    private final Map<String, Object> uniforms = new LinkedHashMap<>();
    private int draws;
    private boolean closed;

    public RenderPass(String label) { this.label = label; }

    public String label() { return label; }
    public RenderPipeline pipeline() { return pipeline; }
    public Map<String, Object> uniforms() { return uniforms; }
    public int draws() { return draws; }

    public void setPipeline(RenderPipeline pipeline) { this.pipeline = pipeline; }
    public void setUniform(String name, GpuBuffer buffer) { uniforms.put(name, buffer); }
    public void setUniform(String name, GpuBufferSlice slice) { uniforms.put(name, slice); }
    /**
     * The sampler is ignored: only the view is kept under the name, where a real pass binds both.
     */
    public void setUniform(String name, GpuTextureView view, GpuSampler sampler) { uniforms.put(name, view); }
    public void bindTexture(String name, GpuTextureView view, GpuSampler sampler) { uniforms.put(name, view); }
    /**
     * Vertex, index and scissor calls do nothing here, so draws use no buffers.
     */
    public void setVertexBuffer(int slot, GpuBufferSlice slice) {}
    public void setVertexBuffer(int slot, GpuBuffer buffer) {}
    public void setIndexBuffer(GpuBuffer buffer, IndexType type) {}
    public void enableScissor(int x, int y, int width, int height) {}
    public void disableScissor() {}
    public void drawIndexed(int indexCount, int instanceCount, int firstIndex, int baseVertex, int firstInstance) {
        if (closed) throw new IllegalStateException("Render pass is closed");
        if (pipeline == null) throw new IllegalStateException("No pipeline set");
        draws++;
    }
    public void draw(int vertexCount, int instanceCount) { draws++; }
    @Override public void close() { closed = true; }
}
