// Stand-in for Minecraft's net.minecraft.core.RegistryAccess, written from the mod's callers.
package net.minecraft.core;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public interface RegistryAccess extends HolderLookup.Provider {
    <E> Optional<Registry<E>> lookup(ResourceKey<? extends Registry<? extends E>> key);

    @Override
    default <E> Registry<E> lookupOrThrow(ResourceKey<? extends Registry<? extends E>> key) {
        return this.<E>lookup(key).orElseThrow(() -> new IllegalStateException("Missing registry: " + key));
    }
    default <E> Registry<E> m_175515_(ResourceKey<? extends Registry<? extends E>> key) { return lookupOrThrow(key); }
    default <E> Registry<E> registryOrThrow(ResourceKey<? extends Registry<? extends E>> key) { return lookupOrThrow(key); }

    @SuppressWarnings("unchecked")
    default <E> Holder.Reference<E> getOrThrow(ResourceKey<E> key) {
        Registry<E> reg = lookupOrThrow((ResourceKey<? extends Registry<? extends E>>) (Object) ResourceKey.createRegistryKey(key.registry()));
        return reg.getOrThrow(key);
    }
    default <E> Optional<Holder.Reference<E>> get(ResourceKey<E> key) {
        @SuppressWarnings("unchecked")
        ResourceKey<? extends Registry<? extends E>> rk = (ResourceKey<? extends Registry<? extends E>>) (Object) ResourceKey.createRegistryKey(key.registry());
        return this.<E>lookup(rk).flatMap(r -> r.get(key));
    }

    interface Frozen extends RegistryAccess {
    }

    /**
     * Serves the built-in registries, and makes (once, empty) each data-driven registry it is asked
     * for, so the launcher can load damage types, biomes and dimensions into it.
     */
    static Frozen fromRegistryOfRegistries(Registry<? extends Registry<?>> root) {
        Map<Identifier, Registry<?>> made = new ConcurrentHashMap<>();
        return new Frozen() {
            @SuppressWarnings({"unchecked", "rawtypes"})
            @Override public <E> Optional<Registry<E>> lookup(ResourceKey<? extends Registry<? extends E>> key) {
                Registry<?> builtIn = (Registry<?>) ((Registry) root).getValue(key.identifier());
                if (builtIn != null) return Optional.of((Registry<E>) builtIn);
                // An id the root lacks gets a new empty registry, made once and cached by id, so
                // this lookup never returns empty and lookupOrThrow never throws for it;
                // Minecraft's version returns Optional.empty for such a key.
                return Optional.of((Registry<E>) made.computeIfAbsent(key.identifier(),
                    id -> new MappedRegistry<>((ResourceKey<? extends Registry<E>>) key)));
            }
        };
    }
}
