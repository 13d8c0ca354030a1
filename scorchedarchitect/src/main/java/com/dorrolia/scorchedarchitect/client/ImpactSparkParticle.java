/*
 * Spark particle that launches from the given velocity with an extra upward kick, falls under
 * gravity, shrinks and fades. It shades from a hot core to orange, or to blue while any visible
 * encounter is in a blue phase. The colour scheme is fixed at creation. tick then updates colour,
 * size and alpha from the fraction of life used. Provider builds one per request with a random
 * sprite.
 */
package com.dorrolia.scorchedarchitect.client;

import com.dorrolia.scorchedarchitect.core.SunderingRules;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.SingleQuadParticle;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;

public final class ImpactSparkParticle extends SingleQuadParticle {
    private final float baseSize;
    private final boolean blue;

    private ImpactSparkParticle(ClientLevel level, double x, double y, double z,
                                double dx, double dy, double dz, SpriteSet sprites) {
        super(level, x, y, z, sprites.get(level.getRandom()));
        this.hasPhysics = true;
        // The scheme is chosen once per particle from the encounters visible at spawn, so a later
        // phase change does not recolour sparks in flight.
        this.blue = ClientEncounter.visible().stream()
                .anyMatch(encounter -> SunderingRules.blue(encounter.packet().phase()));
        // Input velocity is scaled by 1.4 to 3.0, and vertical speed always points up. For
        // example, dy 0.2 at speed 2 gives 0.52, plus 0.18 to 0.40.
        double speed = 1.4 + this.random.nextDouble() * 1.6;
        this.xd = dx * speed;
        this.yd = Math.abs(dy) * speed * 1.3 + 0.18 + this.random.nextDouble() * 0.22;
        this.zd = dz * speed;
        // Lives 12 to 27 ticks.
        this.lifetime = 12 + this.random.nextInt(16);
        this.gravity = 1.15F;
        this.friction = 0.93F;
        this.baseSize = this.quadSize = 0.09F + this.random.nextFloat() * 0.16F;
        this.setColor(1.0F, 0.96F, 0.86F);
        this.alpha = 1.0F;
    }

    @Override
    public void tick() {
        super.tick();
        // t is the life fraction in [0, 1]. Halfway, blue sparks are (0.6, 0.79, 1.0) and orange
        // ones are (1.0, 0.63, 0.41).
        float t = Mth.clamp((float) this.age / this.lifetime, 0.0F, 1.0F);
        // Hot white-yellow core shading to orange (or to blue).
        if (blue) {
            this.setColor(Mth.lerp(t, 1.0F, 0.2F), Mth.lerp(t, 0.98F, 0.6F), 1.0F);
        } else {
            this.setColor(1.0F, Mth.lerp(t, 0.94F, 0.32F), Mth.lerp(t, 0.78F, 0.04F));
        }
        // Size shrinks to 45% of the base at end of life.
        this.quadSize = this.baseSize * (1.0F - t * 0.55F);
        // Hold full brightness for the first 70% of life, then fade out.
        this.alpha = t < 0.7F ? 1.0F : Mth.clamp((1.0F - t) / 0.3F, 0.0F, 1.0F);
        // Grounded sparks lose 60% of their horizontal speed each tick, so they skid to a stop.
        if (this.onGround) {
            this.xd *= 0.4;
            this.zd *= 0.4;
        }
    }

    @Override
    public int getLightCoords(float partial) {
        return 15728880; // full bright: sparks glow in shadow
    }

    @Override
    protected Layer getLayer() {
        // The translucent layer lets the alpha fade show.
        return Layer.TRANSLUCENT;
    }

    public static final class Provider implements ParticleProvider<SimpleParticleType> {
        private final SpriteSet sprites;

        public Provider(SpriteSet spriteSet) {
            this.sprites = spriteSet;
        }

        @Override
        public Particle createParticle(SimpleParticleType type, ClientLevel level, double x, double y, double z,
                                       double dx, double dy, double dz, RandomSource random) {
            // The random passed here is unused. The sprite is picked with the level's random in
            // the constructor.
            return new ImpactSparkParticle(level, x, y, z, dx, dy, dz, sprites);
        }
    }
}
