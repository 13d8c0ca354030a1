// Stand-in for NeoForge's net.neoforged.neoforge.registries.DeferredHolder, written from the mod's callers.
package net.neoforged.neoforge.registries;

import java.util.Objects;
import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/**
 * A registry entry known by its key before it is registered. Its value is looked up in the
 * registry the first time it is asked for after registration; asking earlier throws.
 */
public class DeferredHolder<R, T extends R> implements Holder<R>, Supplier<T> {
    protected final ResourceKey<R> key;
    private R value;

    protected DeferredHolder(ResourceKey<R> key) {
        this.key = Objects.requireNonNull(key);
    }

    public static <R, T extends R> DeferredHolder<R, T> create(ResourceKey<? extends Registry<R>> registryKey, Identifier id) {
        return new DeferredHolder<>(ResourceKey.create(registryKey, id));
    }

    @SuppressWarnings("unchecked")
    @Override
    public T get() {
        R bound = bind();
        if (bound == null) throw new NullPointerException("Trying to access unbound value: " + key);
        return (T) bound;
    }

    @Override
    public R value() {
        return get();
    }

    @Override
    public boolean isBound() {
        return bind() != null;
    }

    public Identifier getId() {
        return key.identifier();
    }

    public ResourceKey<R> getKey() {
        return key;
    }

    @Override
    public Optional<ResourceKey<R>> unwrapKey() {
        return Optional.of(key);
    }

    @Override
    public String getRegisteredName() {
        return key.identifier().toString();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private R bind() {
        // If the registry itself is absent, the value just stays null and get() throws the unbound
        // NullPointerException. NeoForge's holder throws an IllegalStateException naming the
        // missing registry instead.
        if (value == null) {
            Registry<R> registry = (Registry<R>) ((Registry) BuiltInRegistries.REGISTRY).getValue(key.registry());
            if (registry != null) value = registry.getValue(key);
        }
        return value;
    }

    @Override
    public boolean equals(Object obj) {
        return this == obj || obj instanceof Holder<?> h && h.unwrapKey().map(key::equals).orElse(false);
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }

    @Override
    public String toString() {
        return "DeferredHolder{" + key + "}";
    }
}
