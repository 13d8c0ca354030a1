// Stand-in for Minecraft's com.mojang.renderpearl.api.textures.GpuTextureView, written from the mod's callers.
package com.mojang.renderpearl.api.textures;

public class GpuTextureView implements AutoCloseable {
    private final GpuTexture texture;
    private boolean closed;

    public GpuTextureView(GpuTexture texture) { this.texture = texture; }

    public GpuTexture texture() { return texture; }
    public int getWidth(int mip) { return texture.getWidth(mip); }
    public int getHeight(int mip) { return texture.getHeight(mip); }
    public boolean isClosed() { return closed; }
    @Override public void close() { closed = true; }
}
