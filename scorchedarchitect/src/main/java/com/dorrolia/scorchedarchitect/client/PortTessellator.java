/*
 * Every builder returned by begin writes into the one static ByteBufferBuilder, created with an
 * initial capacity of 1 << 20 bytes, so transient builders share that storage instead of each
 * allocating their own.
 */
package com.dorrolia.scorchedarchitect.client;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.vertex.VertexFormat;

/// <summary>Shared growing storage for transient BufferBuilders.</summary>
public final class PortTessellator {
    private static final ByteBufferBuilder STORAGE = new ByteBufferBuilder(1 << 20);

    private PortTessellator() {}

    public static BufferBuilder begin(PrimitiveTopology topology, VertexFormat format) {
        return new BufferBuilder(STORAGE, topology, format);
    }
}
