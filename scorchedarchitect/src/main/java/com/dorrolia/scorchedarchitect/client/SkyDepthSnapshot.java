package com.dorrolia.scorchedarchitect.client;

import net.minecraft.client.Minecraft;

/** Captures a copy of the main depth target. */
public final class SkyDepthSnapshot extends PortTextureSnapshot {
    /**
     * Like the color snapshot, but copies the main target's depth texture.
     */
    public boolean captureWorld() { return copy(Minecraft.getInstance().gameRenderer.mainRenderTarget().getDepthTexture()); }
}
