// Stand-in for Minecraft's net.minecraft.client.renderer.texture.TextureAtlas, written from the mod's callers.
package net.minecraft.client.renderer.texture;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.resources.Identifier;

/** An atlas hands out sprites; each new sprite gets the next 16x16 cell of a 1024x1024 sheet. */
public class TextureAtlas extends AbstractTexture {
    public static final Identifier LOCATION_BLOCKS = Identifier.withDefaultNamespace("textures/atlas/blocks.png");
    public static final Identifier LOCATION_PARTICLES = Identifier.withDefaultNamespace("textures/atlas/particles.png");

    private final Identifier location;
    private final Map<Identifier, TextureAtlasSprite> sprites = new LinkedHashMap<>();

    public TextureAtlas(Identifier location) { super(location); this.location = location; }

    public Identifier location() { return location; }

    public TextureAtlasSprite getSprite(Identifier name) {
        return sprites.computeIfAbsent(name, n -> {
            int index = sprites.size();
            float cell = 16F / 1024F;
            float u = (index % 64) * cell, v = (index / 64) * cell;
            return new TextureAtlasSprite(location, n, u, u + cell, v, v + cell);
        });
    }
}
