// Stand-in for Minecraft's com.mojang.renderpearl.api.pipeline.RenderPipeline, written from the mod's callers.
package com.mojang.renderpearl.api.pipeline;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import net.minecraft.resources.Identifier;
import com.mojang.renderpearl.api.vertex.VertexFormat;

/** A pipeline description; nothing is compiled here. */
public final class RenderPipeline {
    private final Identifier location;
    private final String vertexShader, fragmentShader;
    private final VertexFormat vertexFormat;
    private final PrimitiveTopology topology;
    private final boolean cull;
    private final ColorTargetState colorTargetState;
    private final Optional<DepthStencilState> depthStencilState;
    private final List<BindGroupLayout> bindGroupLayouts;
    private final List<String> shaderDefines;

    private RenderPipeline(Builder b) {
        location = b.location; vertexShader = b.vertexShader; fragmentShader = b.fragmentShader;
        vertexFormat = b.vertexFormat; topology = b.topology; cull = b.cull; colorTargetState = b.colorTargetState;
        depthStencilState = b.depthStencilState; bindGroupLayouts = List.copyOf(b.layouts); shaderDefines = List.copyOf(b.defines);
    }

    public Identifier getLocation() { return location; }
    public String getVertexShader() { return vertexShader; }
    public String getFragmentShader() { return fragmentShader; }
    public VertexFormat getVertexFormat() { return vertexFormat; }
    public PrimitiveTopology getPrimitiveTopology() { return topology; }
    public boolean isCull() { return cull; }
    public ColorTargetState getColorTargetState() { return colorTargetState; }
    public Optional<DepthStencilState> getDepthStencilState() { return depthStencilState; }
    public List<BindGroupLayout> getBindGroupLayouts() { return bindGroupLayouts; }
    public List<String> getShaderDefines() { return shaderDefines; }
    @Override public String toString() { return "RenderPipeline[" + location + "]"; }

    public static Builder builder(Snippet... snippets) {
        Builder b = new Builder();
        for (Snippet s : snippets) s.applyTo(b);
        return b;
    }

    /** A reusable part of a pipeline: its bind group layouts. */
    public record Snippet(List<BindGroupLayout> layouts) {
        /**
         * Only bind group layouts carry over, so shaders, format and states set before
         * buildSnippet are lost, unlike the real snippet, which keeps them.
         */
        void applyTo(Builder b) { b.layouts.addAll(layouts); }
    }

    public static final class Builder {
        private Identifier location;
        private String vertexShader, fragmentShader;
        private VertexFormat vertexFormat;
        private PrimitiveTopology topology = PrimitiveTopology.TRIANGLES;
        private boolean cull = true;
        private ColorTargetState colorTargetState = ColorTargetState.DEFAULT;
        private Optional<DepthStencilState> depthStencilState = Optional.empty();
        private final List<BindGroupLayout> layouts = new ArrayList<>();
        private final List<String> defines = new ArrayList<>();

        public Builder withLocation(Identifier location) { this.location = location; return this; }
        public Builder withVertexShader(String shader) { this.vertexShader = shader; return this; }
        public Builder withVertexShader(Identifier shader) { return withVertexShader(shader.toString()); }
        public Builder withFragmentShader(String shader) { this.fragmentShader = shader; return this; }
        public Builder withFragmentShader(Identifier shader) { return withFragmentShader(shader.toString()); }
        /**
         * The binding index is ignored; only the last format given is kept.
         */
        public Builder withVertexBinding(int binding, VertexFormat format) { this.vertexFormat = format; return this; }
        public Builder withPrimitiveTopology(PrimitiveTopology topology) { this.topology = topology; return this; }
        public Builder withCull(boolean cull) { this.cull = cull; return this; }
        public Builder withColorTargetState(ColorTargetState state) { this.colorTargetState = state; return this; }
        public Builder withDepthStencilState(DepthStencilState state) { this.depthStencilState = Optional.ofNullable(state); return this; }
        public Builder withDepthStencilState(Optional<DepthStencilState> state) { this.depthStencilState = state; return this; }
        public Builder withBindGroupLayout(BindGroupLayout layout) { layouts.add(layout); return this; }
        public Builder withShaderDefine(String define) { defines.add(define); return this; }
        public Snippet buildSnippet() { return new Snippet(List.copyOf(layouts)); }
        /**
         * Nothing is checked here: a missing location or shader gives a pipeline with null fields,
         * where the real builder rejects it.
         */
        public RenderPipeline build() { return new RenderPipeline(this); }
    }
}
