// Stand-in for Minecraft's net.minecraft.client.renderer.PostChain, written from the mod's callers.
package net.minecraft.client.renderer;

import java.util.List;

public class PostChain implements AutoCloseable {
    private final List<PostPass> passes;

    public PostChain(List<PostPass> passes) { this.passes = passes; }

    public List<PostPass> passes() { return passes; }
    @Override public void close() { passes.forEach(PostPass::close); }
}
