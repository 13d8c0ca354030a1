// Stand-in for Minecraft's net.minecraft.client.renderer.RenderType, written from the mod's callers.
package net.minecraft.client.renderer;

import java.util.ArrayList;
import java.util.List;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import net.minecraft.client.renderer.rendertype.RenderSetup;

/** The older render type; it is a render type of the newer kind too. */
public abstract class RenderType extends net.minecraft.client.renderer.rendertype.RenderType {
    protected static final RenderStateShard f_110139_ = RenderStateShard.f_110139_;
    protected static final RenderStateShard f_110110_ = RenderStateShard.f_110110_;
    protected static final RenderStateShard f_110113_ = RenderStateShard.f_110113_;
    protected static final RenderStateShard f_110114_ = RenderStateShard.f_110114_;
    protected static final RenderStateShard f_110115_ = RenderStateShard.f_110115_;
    protected static final RenderStateShard f_110154_ = RenderStateShard.f_110154_;
    protected static final RenderStateShard.ShaderStateShard f_234323_ = RenderStateShard.f_234323_;

    private final int bufferSize;
    private final boolean affectsCrumbling, sortOnUpload;
    private final Runnable setupState, clearState;

    public RenderType(String name, com.mojang.renderpearl.api.vertex.VertexFormat format, VertexFormat.Mode mode, int bufferSize,
                      boolean affectsCrumbling, boolean sortOnUpload, Runnable setupState, Runnable clearState) {
        super(name, RenderSetup.of(format, topology(mode)));
        this.bufferSize = bufferSize;
        this.affectsCrumbling = affectsCrumbling;
        this.sortOnUpload = sortOnUpload;
        this.setupState = setupState;
        this.clearState = clearState;
    }

    static PrimitiveTopology topology(VertexFormat.Mode mode) {
        return switch (mode) {
            case LINES, DEBUG_LINES -> PrimitiveTopology.LINES;
            case LINE_STRIP, DEBUG_LINE_STRIP -> PrimitiveTopology.LINE_STRIP;
            case TRIANGLES -> PrimitiveTopology.TRIANGLES;
            case TRIANGLE_STRIP -> PrimitiveTopology.TRIANGLE_STRIP;
            case TRIANGLE_FAN -> PrimitiveTopology.TRIANGLE_FAN;
            case QUADS -> PrimitiveTopology.QUADS;
        };
    }

    public int bufferSize() { return bufferSize; }
    public void setupRenderState() { setupState.run(); }
    public void clearRenderState() { clearState.run(); }

    /** create(name, format, mode, bufferSize, crumbling, sort, state) */
    public static CompositeRenderType m_173215_(String name, com.mojang.renderpearl.api.vertex.VertexFormat format,
                                                VertexFormat.Mode mode, int bufferSize, boolean affectsCrumbling,
                                                boolean sortOnUpload, CompositeState state) {
        return new CompositeRenderType(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, state);
    }

    public static final class CompositeRenderType extends RenderType {
        private final CompositeState state;

        CompositeRenderType(String name, com.mojang.renderpearl.api.vertex.VertexFormat format, VertexFormat.Mode mode,
                            int bufferSize, boolean affectsCrumbling, boolean sortOnUpload, CompositeState state) {
            // Setup and clear are empty runnables here, so setupRenderState and clearRenderState
            // do nothing, while Minecraft's composite type runs the setup and clear of each shard
            // in its state.
            super(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, () -> {}, () -> {});
            this.state = state;
        }

        public CompositeState state() { return state; }
    }

    /** The shards an older render type was built from. */
    public static final class CompositeState {
        final RenderStateShard.EmptyTextureStateShard textureState;
        final List<RenderStateShard> states;
        final boolean outline;

        CompositeState(RenderStateShard.EmptyTextureStateShard texture, List<RenderStateShard> states, boolean outline) {
            this.textureState = texture;
            this.states = List.copyOf(states);
            this.outline = outline;
        }

        public List<RenderStateShard> states() { return states; }

        /** builder() */
        public static CompositeStateBuilder m_110628_() { return new CompositeStateBuilder(); }

        public static final class CompositeStateBuilder {
            private RenderStateShard.EmptyTextureStateShard texture = new RenderStateShard.EmptyTextureStateShard();
            /**
             * Each setter appends its shard to this list, so calling the same setter twice keeps
             * both shards, while Minecraft's builder keeps one field per kind of state and the
             * last call wins.
             */
            private final List<RenderStateShard> states = new ArrayList<>();

            /** setShaderState */
            public CompositeStateBuilder m_173292_(RenderStateShard.ShaderStateShard shader) { states.add(shader); return this; }
            /** setTextureState */
            public CompositeStateBuilder m_173290_(RenderStateShard.EmptyTextureStateShard texture) { this.texture = texture; return this; }
            /** setTransparencyState */
            public CompositeStateBuilder m_110685_(RenderStateShard shard) { states.add(shard); return this; }
            /** setCullState */
            public CompositeStateBuilder m_110661_(RenderStateShard shard) { states.add(shard); return this; }
            /** setDepthTestState */
            public CompositeStateBuilder m_110663_(RenderStateShard shard) { states.add(shard); return this; }
            /** setWriteMaskState */
            public CompositeStateBuilder m_110687_(RenderStateShard shard) { states.add(shard); return this; }
            /** setOverlayState */
            public CompositeStateBuilder m_110677_(RenderStateShard shard) { states.add(shard); return this; }
            /** setLightmapState */
            public CompositeStateBuilder m_110671_(RenderStateShard shard) { states.add(shard); return this; }
            /** createCompositeState(outline) */
            public CompositeState m_110691_(boolean outline) { return new CompositeState(texture, states, outline); }
        }
    }
}
