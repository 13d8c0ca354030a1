/*
 * A small translucent particle drifts with a slow sideways push and a wavy upward speed, fading
 * out linearly. A nested Provider builds it for a simple particle type, picking a sprite from its
 * sprite set at random from the level's random source.
 */
package com.dorrolia.scorchedarchitect.client;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.SingleQuadParticle;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.util.RandomSource;

/** Drifting sand grain that rises gently and fades over its lifetime. */
public final class WindSandParticle extends SingleQuadParticle {
    private WindSandParticle(final ClientLevel level, final double x, final double y, final double z,
                             final double vx, final double vy, final double vz, final SpriteSet sprites) {
        super(level, x, y, z, sprites.get(level.getRandom()));
        xd = vx; yd = vy; zd = vz;
        // Lives 45 to 69 ticks. Gravity is off and the 0.99 friction slows the sideways motion
        // only slightly each tick.
        lifetime = 45 + random.nextInt(25); gravity = 0f; friction = 0.99f;
        // Collision is off, and size ranges from 0.025 to 0.08.
        hasPhysics = false; quadSize = 0.025f + random.nextFloat() * 0.055f;
        // Only red varies, from 0.40 to 0.60, giving grey to faintly warm tints.
        setColor(0.40f + random.nextFloat() * 0.20f, 0.40f, 0.43f);
    }

    @Override
    public void tick() {
        super.tick();
        // The drift is added after super.tick has moved and damped the particle, so the push takes
        // effect from the next tick.
        xd += 0.003; zd += 0.001;
        // Vertical speed is overwritten every tick, so the vy passed at spawn affects only the
        // first move; afterwards it swings between 0.022 and 0.058.
        yd = 0.04 + Math.sin(age * 0.13) * 0.018;
        // Fades from 1 at spawn toward 0 at the end of its lifetime.
        alpha = 1f - age / (float) lifetime;
    }

    @Override
    protected SingleQuadParticle.Layer getLayer() { return SingleQuadParticle.Layer.TRANSLUCENT; }

    public static final class Provider implements ParticleProvider<SimpleParticleType> {
        private final SpriteSet sprites;
        public Provider(final SpriteSet sprites) { this.sprites = sprites; }
        @Override public Particle createParticle(final SimpleParticleType type, final ClientLevel level, final double x,
                                                 final double y, final double z, final double vx, final double vy,
                                                 final double vz, final RandomSource random) {
            return new WindSandParticle(level, x, y, z, vx, vy, vz, sprites);
        }
    }
}
