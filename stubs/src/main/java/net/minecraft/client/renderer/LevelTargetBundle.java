// Stand-in for Minecraft's net.minecraft.client.renderer.LevelTargetBundle, written from the mod's callers.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.resource.ResourceHandle;

/** The level's render targets by role; main is the frame the world draws into. */
public class LevelTargetBundle {
    public ResourceHandle<RenderTarget> main = ResourceHandle.of(null);
    public ResourceHandle<RenderTarget> translucent, itemEntity, particles, weather, clouds, entityOutline;
}
