// Stand-in for Minecraft's com.mojang.blaze3d.pipeline.RenderTarget, written from the mod's callers.
package com.mojang.blaze3d.pipeline;

import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;
import com.mojang.renderpearl.backend.opengl.GlTexture;

public class RenderTarget {
    public int width;
    public int height;
    private GpuTexture colorTexture, depthTexture;
    private GpuTextureView colorView, depthView;

    public RenderTarget(String label, int width, int height) {
        this.width = width; this.height = height;
        // Always makes a depth texture, unlike the game's RenderTarget, whose useDepth flag can
        // leave it null.
        colorTexture = new GlTexture(label + " / Color", 15, GpuFormat.RGBA8_UNORM, width, height, 1, 1);
        depthTexture = new GlTexture(label + " / Depth", 15, GpuFormat.DEPTH32_FLOAT, width, height, 1, 1);
        colorView = new GpuTextureView(colorTexture);
        depthView = new GpuTextureView(depthTexture);
    }

    public GpuTexture getColorTexture() { return colorTexture; }
    public GpuTexture getDepthTexture() { return depthTexture; }
    public GpuTextureView getColorTextureView() { return colorView; }
    public GpuTextureView getDepthTextureView() { return depthView; }
}
