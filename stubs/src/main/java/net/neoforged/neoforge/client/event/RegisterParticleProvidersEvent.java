// Stand-in for NeoForge's net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent, written from the mod's callers.
package net.neoforged.neoforge.client.event;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/** Keeps a provider per particle type; each sprite-set provider gets its own sprite set. */
public class RegisterParticleProvidersEvent extends Event implements IModBusEvent {
    private final Map<ParticleType<?>, ParticleProvider<?>> providers = new LinkedHashMap<>();

    public RegisterParticleProvidersEvent() {}

    public <T extends ParticleOptions> void registerSpecial(ParticleType<T> type, ParticleProvider<T> provider) {
        providers.put(type, provider);
        net.minecraft.client.Minecraft.getInstance().particleEngine.register(type, provider);
    }
    public <T extends ParticleOptions> void registerSpriteSet(ParticleType<T> type, ParticleEngine.SpriteParticleRegistration<T> registration) {
        // NeoForge keeps the new sprite set under the type's id so the particle atlas reload can
        // fill it; this stub keeps only the provider.
        ParticleProvider<T> provider = registration.create(new ParticleEngine.MutableSpriteSet());
        providers.put(type, provider);
        net.minecraft.client.Minecraft.getInstance().particleEngine.register(type, provider);
    }
    public Map<ParticleType<?>, ParticleProvider<?>> providers() { return Collections.unmodifiableMap(providers); }

}
