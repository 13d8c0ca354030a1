// Stand-in for Minecraft's net.minecraft.client.renderer.Lightmap, written from the mod's callers.
package net.minecraft.client.renderer;

import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;
import com.mojang.renderpearl.backend.opengl.GlTexture;
import net.minecraft.client.renderer.state.LightmapRenderState;

/** The 16x16 light texture; render() refreshes it from the state when it needs an update (drawing nothing here). */
public class Lightmap implements AutoCloseable {
    private final GpuTexture texture = new GlTexture("Light Texture", 13, GpuFormat.RGBA8_UNORM, 16, 16, 1, 1);
    private final GpuTextureView textureView = new GpuTextureView(texture);

    public void render(LightmapRenderState state) {}
    public GpuTextureView getTextureView() { return textureView; }
    @Override public void close() { textureView.close(); texture.close(); }
}
