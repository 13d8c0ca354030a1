// Stand-in for Minecraft's com.mojang.blaze3d.vertex.BufferUploader, written from the mod's callers.
package com.mojang.blaze3d.vertex;

public final class BufferUploader {
    private BufferUploader() {}

    /** end(builder): the older upload of a builder that was ended; no GPU here, the mesh is released. */
    public static void m_85761_(BufferBuilder builder) { drawWithShader(builder.takeEnded()); }
    public static void drawWithShader(MeshData mesh) { if (mesh != null) mesh.close(); }
}
