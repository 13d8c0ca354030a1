// Stand-in for Minecraft's net.minecraft.resources.ResourceKey, written from the mod's callers.
package net.minecraft.resources;

import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.Registry;

/** Interned: two keys with the same registry and id are the same object, so {@code ==} works. */
public final class ResourceKey<T> {
    /**
     * Every key stays here for the life of the class, while the game's intern map holds its keys
     * by weak values, so unused keys can be collected.
     */
    private static final ConcurrentHashMap<String, ResourceKey<?>> VALUES = new ConcurrentHashMap<>();
    private final Identifier registryName;
    private final Identifier identifier;

    private ResourceKey(Identifier registryName, Identifier identifier) {
        this.registryName = registryName;
        this.identifier = identifier;
    }

    @SuppressWarnings("unchecked")
    public static <T> ResourceKey<T> create(ResourceKey<? extends Registry<T>> registry, Identifier id) {
        return (ResourceKey<T>) VALUES.computeIfAbsent(registry.identifier + " / " + id, k -> new ResourceKey<>(registry.identifier, id));
    }
    public static <T> ResourceKey<T> create(ResourceKey<? extends Registry<T>> registry, ResourceLocation id) {
        return create(registry, id instanceof Identifier i ? i : Identifier.fromNamespaceAndPath(id.getNamespace(), id.getPath()));
    }
    @SuppressWarnings("unchecked")
    public static <T> ResourceKey<Registry<T>> createRegistryKey(Identifier id) {
        Identifier root = Identifier.withDefaultNamespace("root");
        return (ResourceKey<Registry<T>>) VALUES.computeIfAbsent(root + " / " + id, k -> new ResourceKey<>(root, id));
    }

    public Identifier identifier() { return identifier; }
    public Identifier location() { return identifier; }
    public Identifier m_135782_() { return identifier; }
    public Identifier registry() { return registryName; }
    public boolean isFor(ResourceKey<? extends Registry<?>> registry) { return registryName.equals(registry.identifier); }
    @SuppressWarnings("unchecked")
    public <E> Optional<ResourceKey<E>> cast(ResourceKey<? extends Registry<E>> registry) {
        return isFor(registry) ? Optional.of((ResourceKey<E>) this) : Optional.empty();
    }
    @Override public String toString() { return "ResourceKey[" + registryName + " / " + identifier + "]"; }
}
