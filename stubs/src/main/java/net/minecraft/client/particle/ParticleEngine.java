// Stand-in for Minecraft's net.minecraft.client.particle.ParticleEngine, written from the mod's callers.
package net.minecraft.client.particle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;

/** Makes particles through the providers registered for their types, and ticks the live ones. */
public class ParticleEngine {
    private final Map<ParticleType<?>, ParticleProvider<?>> providers = new HashMap<>();
    private final List<Particle> particles = new ArrayList<>();
    private final RandomSource random = RandomSource.create();
    private ClientLevel level;
    private int created;

    public void setLevel(ClientLevel level) { this.level = level; particles.clear(); }
    public ClientLevel level() { return level; }
    public void register(ParticleType<?> type, ParticleProvider<?> provider) { providers.put(type, provider); }
    public Map<ParticleType<?>, ParticleProvider<?>> providers() { return Collections.unmodifiableMap(providers); }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public Particle createParticle(ParticleOptions options, double x, double y, double z, double xd, double yd, double zd) {
        ParticleProvider provider = providers.get(options.getType());
        if (provider == null || level == null) return null;
        Particle particle = provider.createParticle(options, level, x, y, z, xd, yd, zd, random);
        // New particles join the live list at once and without limit; Minecraft queues them until
        // the next tick and evicts the oldest past a per-group cap.
        if (particle != null) { particles.add(particle); created++; }
        return particle;
    }

    public void tick() {
        for (Particle particle : List.copyOf(particles)) particle.tick();
        particles.removeIf(p -> !p.isAlive());
    }

    public List<Particle> particles() { return Collections.unmodifiableList(particles); }
    public int created() { return created; }

    @FunctionalInterface
    public interface SpriteParticleRegistration<T extends ParticleOptions> {
        ParticleProvider<T> create(SpriteSet sprites);
    }

    /** A sprite set filled when the particle atlas loads; before that it hands out one default sprite. */
    public static class MutableSpriteSet implements SpriteSet {
        private List<TextureAtlasSprite> sprites = List.of();

        public void rebuild(List<TextureAtlasSprite> sprites) { this.sprites = List.copyOf(sprites); }

        private List<TextureAtlasSprite> sprites() {
            // An empty set falls back to generic_0 here; Minecraft's set starts empty, so lookups
            // fail until the atlas fills it.
            if (sprites.isEmpty()) sprites = List.of(new TextureAtlas(TextureAtlas.LOCATION_PARTICLES)
                .getSprite(Identifier.withDefaultNamespace("generic_0")));
            return sprites;
        }
        @Override public TextureAtlasSprite get(int age, int lifetime) {
            List<TextureAtlasSprite> s = sprites();
            return s.get(age * (s.size() - 1) / Math.max(1, lifetime));
        }
        @Override public TextureAtlasSprite get(RandomSource random) { List<TextureAtlasSprite> s = sprites(); return s.get(random.nextInt(s.size())); }
        @Override public TextureAtlasSprite first() { return sprites().get(0); }
    }
}
