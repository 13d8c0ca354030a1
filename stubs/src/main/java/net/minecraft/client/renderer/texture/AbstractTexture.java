// Stand-in for Minecraft's net.minecraft.client.renderer.texture.AbstractTexture, written from the mod's callers.
package net.minecraft.client.renderer.texture;

import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;
import com.mojang.renderpearl.backend.opengl.GlTexture;
import net.minecraft.resources.Identifier;

/** A loaded texture: a GPU texture object and its view (no pixels are uploaded anywhere). */
public class AbstractTexture implements AutoCloseable {
    protected GpuTexture texture;
    protected GpuTextureView textureView;

    public AbstractTexture() {}
    public AbstractTexture(Identifier id) {
        texture = new GlTexture(id.toString(), 5, GpuFormat.RGBA8_UNORM, 16, 16, 1, 1);
        textureView = new GpuTextureView(texture);
    }

    public GpuTexture getTexture() { return texture; }
    public GpuTextureView getTextureView() { return textureView; }
    @Override public void close() {
        if (textureView != null) textureView.close();
        if (texture != null) texture.close();
    }
}
