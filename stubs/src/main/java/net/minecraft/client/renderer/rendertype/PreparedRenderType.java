// Stand-in for Minecraft's net.minecraft.client.renderer.rendertype.PreparedRenderType, written from the mod's callers.
package net.minecraft.client.renderer.rendertype;

import java.util.Map;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.ScissorState;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.textures.GpuTextureView;

public record PreparedRenderType(String name, RenderPipeline pipeline, RenderTarget outputTarget,
                                 GpuBufferSlice dynamicTransforms, ScissorState scissorState,
                                 Map<String, GpuTextureView> textures) {}
