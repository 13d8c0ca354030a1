package com.dorrolia.scorchedarchitect.client;

import net.minecraft.client.Minecraft;

/** Captures a copy of the main color target. */
public final class SkyColorSnapshot extends PortTextureSnapshot {
    /**
     * Copies the main render target's color texture and returns copy's result.
     */
    public boolean capture() { return copy(Minecraft.getInstance().gameRenderer.mainRenderTarget().getColorTexture()); }
}
