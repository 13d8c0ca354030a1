// Stand-in for Minecraft's net.minecraft.client.renderer.texture.TextureAtlasSprite, written from the mod's callers.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.Identifier;

/** A sprite's place on its atlas, as u/v bounds. */
public class TextureAtlasSprite {
    private final Identifier atlasLocation;
    private final Identifier name;
    private final float u0, u1, v0, v1;

    public TextureAtlasSprite(Identifier atlasLocation, Identifier name, float u0, float u1, float v0, float v1) {
        this.atlasLocation = atlasLocation; this.name = name;
        this.u0 = u0; this.u1 = u1; this.v0 = v0; this.v1 = v1;
    }

    public Identifier atlasLocation() { return atlasLocation; }
    /**
     * Gives the sprite's name here, unlike Minecraft, whose contents() gives the sprite's
     * SpriteContents.
     */
    public Identifier contents() { return name; }
    public float getU0() { return u0; }
    public float getU1() { return u1; }
    public float getV0() { return v0; }
    public float getV1() { return v1; }
    public float getU(float f) { return u0 + (u1 - u0) * f; }
    public float getV(float f) { return v0 + (v1 - v0) * f; }
}
