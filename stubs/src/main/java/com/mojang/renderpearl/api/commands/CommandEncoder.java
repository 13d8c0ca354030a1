// Stand-in for Minecraft's com.mojang.renderpearl.api.commands.CommandEncoder, written from the mod's callers.
package com.mojang.renderpearl.api.commands;

import java.util.Optional;
import java.util.OptionalDouble;
import java.util.function.Supplier;
import org.joml.Vector4fc;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;

public class CommandEncoder {
    /**
     * Textures and clear values are ignored, and the methods below do nothing, where a real
     * encoder records GPU work.
     */
    public RenderPass createRenderPass(Supplier<String> label, GpuTextureView colorTexture, Optional<Vector4fc> clearColor) {
        return new RenderPass(label.get());
    }
    public RenderPass createRenderPass(Supplier<String> label, GpuTextureView colorTexture, Optional<Vector4fc> clearColor,
                                       GpuTextureView depthTexture, OptionalDouble clearDepth) {
        return new RenderPass(label.get());
    }
    public void clearColorTexture(GpuTexture texture, Vector4fc color) {}
    public void clearDepthTexture(GpuTexture texture, double depth) {}
    public void copyTextureToTexture(GpuTexture source, GpuTexture destination, int mipLevel, int destX, int destY,
                                     int sourceX, int sourceY, int width, int height) {}
}
