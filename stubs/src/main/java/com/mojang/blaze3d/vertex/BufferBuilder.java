// Stand-in for Minecraft's com.mojang.blaze3d.vertex.BufferBuilder, written from the mod's callers.
package com.mojang.blaze3d.vertex;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.vertex.VertexFormat;

/** Keeps the vertices added (position, colour, uv) so build() hands back a real mesh. */
public class BufferBuilder implements VertexConsumer {
    private final ByteBufferBuilder storage;
    private final PrimitiveTopology topology;
    private final VertexFormat format;
    private final List<float[]> vertices = new ArrayList<>();
    private float[] current;
    private boolean built;

    public BufferBuilder(ByteBufferBuilder storage, PrimitiveTopology topology, VertexFormat format) {
        this.storage = storage;
        this.topology = topology;
        this.format = format;
    }

    public VertexFormat format() { return format; }
    public PrimitiveTopology topology() { return topology; }
    public int vertexCount() { return vertices.size(); }

    @Override public VertexConsumer addVertex(float x, float y, float z) {
        if (built) throw new IllegalStateException("Not building!");
        // Every vertex holds the same twelve floats (position, colour, uv, normal) whatever the
        // format, where the game packs only the format's own elements.
        current = new float[] {x, y, z, 1F, 1F, 1F, 1F, 0F, 0F, 0F, 1F, 0F};
        vertices.add(current);
        return this;
    }
    private float[] vertex() {
        if (current == null) throw new IllegalStateException("Not filling vertex");
        return current;
    }
    @Override public VertexConsumer setColor(int r, int g, int b, int a) {
        float[] v = vertex(); v[3] = r / 255F; v[4] = g / 255F; v[5] = b / 255F; v[6] = a / 255F; return this;
    }
    @Override public VertexConsumer setColor(int argb) {
        return setColor(argb >> 16 & 255, argb >> 8 & 255, argb & 255, argb >>> 24);
    }
    @Override public VertexConsumer setUv(float u, float v) { float[] f = vertex(); f[7] = u; f[8] = v; return this; }
    /**
     * Overlay and light values are dropped in this stub; the game writes them into the vertex when
     * the format has them.
     */
    @Override public VertexConsumer setUv1(int u, int v) { vertex(); return this; }
    @Override public VertexConsumer setUv2(int u, int v) { vertex(); return this; }
    @Override public VertexConsumer setNormal(float x, float y, float z) { float[] f = vertex(); f[9] = x; f[10] = y; f[11] = z; return this; }

    /** Null when nothing was drawn, as in the game. */
    public MeshData build() {
        built = true;
        if (vertices.isEmpty()) return null;
        ByteBuffer data = ByteBuffer.allocate(vertices.size() * 12 * 4).order(ByteOrder.nativeOrder());
        for (float[] v : vertices) for (float f : v) data.putFloat(f);
        data.flip();
        int indexCount = topology == PrimitiveTopology.QUADS ? vertices.size() / 4 * 6 : vertices.size();
        return new MeshData(data, new MeshData.DrawState(format, vertices.size(), indexCount, topology,
            com.mojang.renderpearl.api.pipeline.IndexType.SHORT));
    }

    public MeshData buildOrThrow() {
        MeshData mesh = build();
        if (mesh == null) throw new IllegalStateException("BufferBuilder was empty");
        return mesh;
    }

    private MeshData ended;

    /** end(): the older call that finishes building; BufferUploader.m_85761_ then takes the result. */
    public void m_85721_() { ended = build(); }
    MeshData takeEnded() { MeshData mesh = ended; ended = null; return mesh; }
}
