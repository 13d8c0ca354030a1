// Stand-in for Minecraft's net.minecraft.client.particle.SingleQuadParticle, written from the mod's callers.
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.Identifier;

public abstract class SingleQuadParticle extends Particle {
    protected float quadSize;
    protected float rCol = 1.0F, gCol = 1.0F, bCol = 1.0F;
    protected float alpha = 1.0F;
    protected float roll, oRoll;
    protected TextureAtlasSprite sprite;

    protected SingleQuadParticle(ClientLevel level, double x, double y, double z, TextureAtlasSprite sprite) {
        super(level, x, y, z);
        this.sprite = sprite;
        this.quadSize = 0.1F * (random.nextFloat() * 0.5F + 0.5F) * 2.0F;
    }
    /**
     * Speeds are set as given, skipping the random spread Minecraft's Particle speed constructor
     * adds.
     */
    protected SingleQuadParticle(ClientLevel level, double x, double y, double z, double xd, double yd, double zd, TextureAtlasSprite sprite) {
        this(level, x, y, z, sprite);
        this.xd = xd; this.yd = yd; this.zd = zd;
    }

    public void setColor(float r, float g, float b) { rCol = r; gCol = g; bCol = b; }
    protected void setAlpha(float alpha) { this.alpha = alpha; }
    public void setSprite(TextureAtlasSprite sprite) { this.sprite = sprite; }
    public float getQuadSize(float partialTick) { return quadSize; }
    public SingleQuadParticle scale(float scale) { quadSize *= scale; return this; }

    protected abstract Layer getLayer();

    /** How the quad is drawn: opaque or translucent, from which atlas. */
    public record Layer(boolean translucent, Identifier textureAtlasLocation) {
        public static final Layer OPAQUE = new Layer(false, net.minecraft.client.renderer.texture.TextureAtlas.LOCATION_PARTICLES);
        public static final Layer TRANSLUCENT = new Layer(true, net.minecraft.client.renderer.texture.TextureAtlas.LOCATION_PARTICLES);
    }
}
