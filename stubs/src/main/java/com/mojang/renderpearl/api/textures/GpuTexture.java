// Stand-in for Minecraft's com.mojang.renderpearl.api.textures.GpuTexture, written from the mod's callers.
package com.mojang.renderpearl.api.textures;

public abstract class GpuTexture implements AutoCloseable {
    private final String label;
    private final int usage;
    private final com.mojang.renderpearl.api.GpuFormat format;
    private final int width, height, depthOrLayers, mipLevels;
    private boolean closed;

    protected GpuTexture(String label, int usage, com.mojang.renderpearl.api.GpuFormat format, int width, int height,
                         int depthOrLayers, int mipLevels) {
        this.label = label; this.usage = usage; this.format = format;
        this.width = width; this.height = height; this.depthOrLayers = depthOrLayers; this.mipLevels = mipLevels;
    }

    public String getLabel() { return label; }
    public int usage() { return usage; }
    public com.mojang.renderpearl.api.GpuFormat getFormat() { return format; }
    public int getWidth(int mipLevel) { return Math.max(1, width >> mipLevel); }
    public int getHeight(int mipLevel) { return Math.max(1, height >> mipLevel); }
    public int getMipLevels() { return mipLevels; }
    public boolean isClosed() { return closed; }
    /**
     * Only sets the flag; no GPU memory is released, as a real texture's close would release it.
     */
    @Override public void close() { closed = true; }
}
