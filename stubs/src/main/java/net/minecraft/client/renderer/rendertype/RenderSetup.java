// Stand-in for Minecraft's net.minecraft.client.renderer.rendertype.RenderSetup, written from the mod's callers.
package net.minecraft.client.renderer.rendertype;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.resources.Identifier;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.vertex.VertexFormat;

/** What a render type draws with: its pipeline (or format and topology) and textures by sampler name. */
public final class RenderSetup {
    final RenderPipeline pipeline;
    final VertexFormat format;
    final PrimitiveTopology topology;
    final Map<String, Identifier> textures;

    private RenderSetup(RenderPipeline pipeline, VertexFormat format, PrimitiveTopology topology, Map<String, Identifier> textures) {
        this.pipeline = pipeline;
        this.format = format;
        this.topology = topology;
        this.textures = Map.copyOf(textures);
    }

    public RenderPipeline pipeline() { return pipeline; }
    public Map<String, Identifier> textures() { return textures; }

    public static RenderSetup of(VertexFormat format, PrimitiveTopology topology) {
        return new RenderSetup(null, format, topology, Map.of());
    }

    public static Builder builder(RenderPipeline pipeline) { return new Builder(pipeline); }

    public static final class Builder {
        private final RenderPipeline pipeline;
        private final Map<String, Identifier> textures = new LinkedHashMap<>();

        Builder(RenderPipeline pipeline) { this.pipeline = pipeline; }

        public Builder withTexture(String sampler, Identifier texture) { textures.put(sampler, texture); return this; }
        public RenderSetup createRenderSetup() {
            return new RenderSetup(pipeline, pipeline.getVertexFormat(), pipeline.getPrimitiveTopology(), textures);
        }
    }
}
