// Stand-in for Minecraft's com.mojang.renderpearl.api.vertex.VertexFormat, written from the mod's callers.
package com.mojang.renderpearl.api.vertex;

/** A named vertex layout with its size in bytes. */
public class VertexFormat {
    private final String name;
    private final int vertexSize;

    public VertexFormat(String name, int vertexSize) { this.name = name; this.vertexSize = vertexSize; }

    public String name() { return name; }
    public int getVertexSize() { return vertexSize; }
    @Override public String toString() { return "VertexFormat[" + name + "]"; }
}
