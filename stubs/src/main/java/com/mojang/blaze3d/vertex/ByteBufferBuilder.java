// Stand-in for Minecraft's com.mojang.blaze3d.vertex.ByteBufferBuilder, written from the mod's callers.
package com.mojang.blaze3d.vertex;

public class ByteBufferBuilder implements AutoCloseable {
    final int capacity;

    public ByteBufferBuilder(int capacity) { this.capacity = capacity; }

    public void clear() {}
    @Override public void close() {}
}
