package com.dorrolia.scorchedarchitect.client;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.SingleQuadParticle;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.util.RandomSource;

/** Cold ash with occasional hot motes, drifting downward under a lazy lateral current. */
public final class AshfallParticle extends SingleQuadParticle {
  /**
   * Runs after the superclass constructor, so the inherited random is ready, and before the
   * constructor body, which reads ember. About one particle in five is an ember.
   */
  private final boolean ember = random.nextInt(5) == 0;

  private AshfallParticle(ClientLevel level, double x, double y, double z, SpriteSet sprites) {
    super(level, x, y, z, sprites.get(level.getRandom()));
    this.hasPhysics = true;
    this.quadSize = ember ? 0.060F : 0.090F;
    setColor(ember ? 1.0F : 0.48F, ember ? 0.33F : 0.44F, ember ? 0.06F : 0.42F);
    // Lifetime is 55 to 79 ticks.
    this.lifetime = 55 + random.nextInt(25);
    this.xd = 0.035D;
    this.yd = -0.11D - random.nextDouble() * 0.07D;
    this.zd = 0.015D;
    // Gravity is zero, so tick() alone shapes the fall speed.
    this.gravity = 0.0F;
    this.friction = 0.995F;
  }

  @Override
  public void tick() {
    super.tick();
    // Sideways drift grows slowly while the fall speeds up to a capped rate; fades out near the end.
    xd += 0.00070D;
    // The fall speeds up by 0.001 per tick until it reaches -0.26.
    yd = Math.max(-0.26D, yd - 0.0010D);
    // Fully opaque is capped at 0.60; over the last 20 ticks alpha falls linearly, e.g. 10 ticks
    // left gives 0.5.
    alpha = Math.min(0.60F, Math.max(0.0F, (lifetime - age) / 20.0F));
  }

  @Override
  public int getLightCoords(float partial) {
    // Embers are drawn at full brightness; cold ash keeps ambient lighting.
    return ember ? 0x00F000F0 : super.getLightCoords(partial);
  }

  protected Layer getLayer() {
    return Layer.TRANSLUCENT;
  }

  public static final class Provider implements ParticleProvider<SimpleParticleType> {
    private final SpriteSet sprites;

    public Provider(SpriteSet sprites) {
      this.sprites = sprites;
    }

    @Override
    public Particle createParticle(SimpleParticleType type, ClientLevel level, double x, double y,
        double z, double dx, double dy, double dz, RandomSource random) {
      return new AshfallParticle(level, x, y, z, sprites);
    }
  }
}
