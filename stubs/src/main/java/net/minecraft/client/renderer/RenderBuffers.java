// Stand-in for Minecraft's net.minecraft.client.renderer.RenderBuffers, written from the mod's callers.
package net.minecraft.client.renderer;

/** The frame's buffer sets; endFrame() lets them be reused. */
public class RenderBuffers implements AutoCloseable {
    private final MultiBufferSource.BufferSource bufferSource = new MultiBufferSource.BufferSource();
    private int frames;

    public RenderBuffers(int sectionBufferCount) {}

    public MultiBufferSource.BufferSource bufferSource() { return bufferSource; }
    /** bufferSource */
    public MultiBufferSource.BufferSource m_110104_() { return bufferSource(); }
    public void endFrame() { frames++; bufferSource.endBatch(); }
    public int frames() { return frames; }
    @Override public void close() {}
}
