// Stand-in for Minecraft's net.minecraft.client.resources.model.AtlasManager, written from the mod's callers.
package net.minecraft.client.resources.model;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.Identifier;

public class AtlasManager {
    private final Map<Identifier, TextureAtlas> atlases = new HashMap<>();

    /**
     * Creates an atlas for an unknown id; the game throws instead.
     */
    public TextureAtlas getAtlasOrThrow(Identifier id) { return atlases.computeIfAbsent(id, TextureAtlas::new); }
}
