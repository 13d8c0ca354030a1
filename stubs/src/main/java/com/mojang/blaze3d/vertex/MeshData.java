// Stand-in for Minecraft's com.mojang.blaze3d.vertex.MeshData, written from the mod's callers.
package com.mojang.blaze3d.vertex;

import java.nio.ByteBuffer;
import com.mojang.renderpearl.api.pipeline.IndexType;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.vertex.VertexFormat;

public class MeshData implements AutoCloseable {
    private final ByteBuffer vertexBuffer;
    private final ByteBuffer indexBuffer;
    private final DrawState drawState;
    private boolean closed;

    public MeshData(ByteBuffer vertexBuffer, DrawState drawState) { this(vertexBuffer, null, drawState); }
    public MeshData(ByteBuffer vertexBuffer, ByteBuffer indexBuffer, DrawState drawState) {
        this.vertexBuffer = vertexBuffer;
        this.indexBuffer = indexBuffer;
        this.drawState = drawState;
    }

    public ByteBuffer vertexBuffer() { return vertexBuffer; }
    public ByteBuffer indexBuffer() { return indexBuffer; }
    public DrawState drawState() { return drawState; }
    public boolean isClosed() { return closed; }
    /**
     * Only marks the mesh closed; the game's close frees its native buffers.
     */
    @Override public void close() { closed = true; }

    public record DrawState(VertexFormat format, int vertexCount, int indexCount, PrimitiveTopology primitiveTopology,
                            IndexType indexType) {}
}
