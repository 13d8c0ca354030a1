// Stand-in for Minecraft's net.minecraft.client.renderer.rendertype.RenderType, written from the mod's callers.
package net.minecraft.client.renderer.rendertype;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import com.mojang.blaze3d.systems.ScissorState;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.textures.GpuTextureView;
import com.mojang.renderpearl.api.vertex.VertexFormat;

/** A named way of drawing: the setup it was made with. */
public class RenderType {
    private final String name;
    protected final RenderSetup state;

    protected RenderType(String name, RenderSetup state) {
        this.name = name;
        this.state = state;
    }

    public static RenderType create(String name, RenderSetup setup) { return new RenderType(name, setup); }

    public String name() { return name; }
    public VertexFormat format() { return state.format; }
    public PrimitiveTopology primitiveTopology() { return state.topology; }
    public RenderSetup setup() { return state; }

    /** The pipeline and textures ready to draw. */
    public PreparedRenderType prepare() {
        Map<String, GpuTextureView> views = new HashMap<>();
        state.textures.forEach((sampler, id) -> views.put(sampler, Minecraft.getInstance().getTextureManager().getTexture(id).getTextureView()));
        return new PreparedRenderType(name, state.pipeline, null, null, ScissorState.DISABLED, views);
    }

    @Override public String toString() { return "RenderType[" + name + "]"; }
}
