// Stand-in for Minecraft's net.minecraft.client.renderer.ProjectionMatrixBuffer, written from the mod's callers.
package net.minecraft.client.renderer;

import org.joml.Matrix4f;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;

/** Holds the last projection written; getBuffer hands back a slice standing for it. */
public class ProjectionMatrixBuffer implements AutoCloseable {
    private final GpuBuffer buffer;
    private final Matrix4f last = new Matrix4f();

    public ProjectionMatrixBuffer(String name) { this.buffer = new GpuBuffer(name + " projection", 136, 64); }

    public GpuBufferSlice getBuffer(Matrix4f projection) {
        last.set(projection);
        return buffer.slice();
    }
    public Matrix4f last() { return last; }
    @Override public void close() { buffer.close(); }
}
