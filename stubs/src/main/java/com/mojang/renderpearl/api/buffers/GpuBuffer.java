// Stand-in for Minecraft's com.mojang.renderpearl.api.buffers.GpuBuffer, written from the mod's callers.
package com.mojang.renderpearl.api.buffers;

import java.nio.ByteBuffer;

public class GpuBuffer implements AutoCloseable {
    private final String label;
    private final int usage;
    private final int size;
    private boolean closed;

    public GpuBuffer(String label, int usage, int size) { this.label = label; this.usage = usage; this.size = size; }

    public String label() { return label; }
    public int usage() { return usage; }
    public int size() { return size; }
    public boolean isClosed() { return closed; }
    public GpuBufferSlice slice() { return new GpuBufferSlice(this, 0, size); }
    public GpuBufferSlice slice(int offset, int length) { return new GpuBufferSlice(this, offset, length); }
    /**
     * Only sets the flag; unlike a real device buffer, no GPU memory is freed.
     */
    @Override public void close() { closed = true; }
}
