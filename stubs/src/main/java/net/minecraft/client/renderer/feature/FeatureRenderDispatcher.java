// Stand-in for Minecraft's net.minecraft.client.renderer.feature.FeatureRenderDispatcher, written from the mod's callers.
package net.minecraft.client.renderer.feature;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.renderpearl.api.commands.RenderPass;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.SubmitNodeStorage;
import net.minecraft.client.renderer.state.GameRenderState;
import net.minecraft.client.resources.model.AtlasManager;
import net.minecraft.client.resources.model.ModelManager;

/** Plays back a frame's submissions in order; the vertices go to a counter, not a GPU. */
public class FeatureRenderDispatcher implements AutoCloseable {
    private final RenderBuffers buffers;

    /**
     * Keeps only the buffers, ignoring the models, atlases, font and state that the game uses to
     * draw.
     */
    public FeatureRenderDispatcher(RenderBuffers buffers, ModelManager models, AtlasManager atlases, Font font, GameRenderState state) {
        this.buffers = buffers;
    }

    public Frame prepareFrame(SubmitNodeStorage storage) { return new Frame(storage); }

    /**
     * The render pass is ignored here.
     */
    public static void renderAllFeatures(RenderPass pass, Frame frame) { frame.play(); }

    @Override public void close() {}

    /** One prepared frame. */
    public static final class Frame implements AutoCloseable {
        private final SubmitNodeStorage storage;
        private int vertices;

        Frame(SubmitNodeStorage storage) { this.storage = storage; }

        public int vertices() { return vertices; }

        void play() {
            VertexConsumer counter = new CountingConsumer();
            storage.submissions().stream()
                .sorted(java.util.Comparator.comparingInt(SubmitNodeStorage.Submission::order))
                .forEach(s -> s.playback().play(s.pose(), counter));
        }

        @Override public void close() {}

        private final class CountingConsumer implements VertexConsumer {
            @Override public VertexConsumer addVertex(float x, float y, float z) { vertices++; return this; }
            @Override public VertexConsumer setColor(int r, int g, int b, int a) { return this; }
            @Override public VertexConsumer setColor(int argb) { return this; }
            @Override public VertexConsumer setUv(float u, float v) { return this; }
            @Override public VertexConsumer setUv1(int u, int v) { return this; }
            @Override public VertexConsumer setUv2(int u, int v) { return this; }
            @Override public VertexConsumer setNormal(float x, float y, float z) { return this; }
        }
    }
}
