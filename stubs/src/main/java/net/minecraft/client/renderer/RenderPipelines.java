// Stand-in for Minecraft's net.minecraft.client.renderer.RenderPipelines, written from the mod's callers.
package net.minecraft.client.renderer;

import java.util.List;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;

public final class RenderPipelines {
    private RenderPipelines() {}

    public static final RenderPipeline.Snippet MATRICES_FOG_SNIPPET = new RenderPipeline.Snippet(List.of(
        BindGroupLayouts.DYNAMIC_TRANSFORMS, BindGroupLayouts.PROJECTION, BindGroupLayouts.FOG));
}
