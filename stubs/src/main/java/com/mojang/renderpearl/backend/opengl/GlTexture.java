// Stand-in for Minecraft's com.mojang.renderpearl.backend.opengl.GlTexture, written from the mod's callers.
package com.mojang.renderpearl.backend.opengl;

import java.util.concurrent.atomic.AtomicInteger;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.textures.GpuTexture;

/** No GL context here: each texture gets its own running id. */
public class GlTexture extends GpuTexture {
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);
    private final int id = NEXT_ID.getAndIncrement();

    public GlTexture(String label, int usage, GpuFormat format, int width, int height, int depthOrLayers, int mipLevels) {
        super(label, usage, format, width, height, depthOrLayers, mipLevels);
    }

    public int glId() { return id; }
}
