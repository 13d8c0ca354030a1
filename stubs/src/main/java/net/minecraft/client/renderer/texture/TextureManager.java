// Stand-in for Minecraft's net.minecraft.client.renderer.texture.TextureManager, written from the mod's callers.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.Identifier;

/** Textures by id; asking for one not yet loaded makes it. */
public class TextureManager implements AutoCloseable {
    private final Map<Identifier, AbstractTexture> textures = new HashMap<>();

    public AbstractTexture getTexture(Identifier id) { return textures.computeIfAbsent(id, AbstractTexture::new); }
    public void register(Identifier id, AbstractTexture texture) {
        AbstractTexture old = textures.put(id, texture);
        if (old != null && old != texture) old.close();
    }
    public void release(Identifier id) { AbstractTexture old = textures.remove(id); if (old != null) old.close(); }
    public boolean has(Identifier id) { return textures.containsKey(id); }
    @Override public void close() { textures.values().forEach(AbstractTexture::close); textures.clear(); }
}
