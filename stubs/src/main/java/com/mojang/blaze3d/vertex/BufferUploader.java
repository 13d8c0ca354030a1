// Stand-in for Minecraft's com.mojang.blaze3d.vertex.BufferUploader, written from the mod's callers.
package com.mojang.blaze3d.vertex;

public final class BufferUploader {
    private BufferUploader() {}

    /** drawWithShader: no GPU here, the mesh is released. */
    public static void m_85761_(MeshData mesh) { if (mesh != null) mesh.close(); }
    public static void drawWithShader(MeshData mesh) { m_85761_(mesh); }
}
