// Stand-in for Minecraft's net.minecraft.core.Registry, written from the mod's callers.
package net.minecraft.core;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

public interface Registry<T> extends HolderLookup.RegistryLookup<T>, Iterable<T> {
    @Override ResourceKey<? extends Registry<T>> key();

    T getValue(Identifier id);
    T getValue(ResourceKey<T> key);
    Identifier getKey(T value);
    Optional<ResourceKey<T>> getResourceKey(T value);
    boolean containsKey(Identifier id);
    Holder.Reference<T> register(ResourceKey<T> key, T value);
    Holder<T> wrapAsHolder(T value);
    Set<Identifier> keySet();
    Set<Map.Entry<ResourceKey<T>, T>> entrySet();
    Set<TagKey<T>> tagsOf(ResourceKey<T> key);
    /** Makes an old id read as a current one. */
    void addAlias(Identifier from, Identifier to);
    void bindTag(TagKey<T> tag, List<ResourceKey<T>> members);

    default boolean containsKey(ResourceKey<T> key) { return containsKey(key.identifier()); }
    default Optional<T> getOptional(Identifier id) { return Optional.ofNullable(getValue(id)); }
    default Optional<Holder.Reference<T>> get(Identifier id) { return get(ResourceKey.create(key(), id)); }
    default Stream<T> stream() { return java.util.stream.StreamSupport.stream(spliterator(), false); }
    default int size() { return keySet().size(); }
    default Iterable<Holder<T>> getTagOrEmpty(TagKey<T> tag) {
        return get(tag).<Iterable<Holder<T>>>map(s -> s.contents()).orElse(List.of());
    }

    default Holder.Reference<T> m_246971_(ResourceKey<T> key) { return getOrThrow(key); }
    default Iterable<Holder<T>> m_206058_(TagKey<T> tag) { return getTagOrEmpty(tag); }
    default T m_7745_(Identifier id) { return getValue(id); }
    default T m_7745_(net.minecraft.resources.ResourceLocation id) { return getValue(id instanceof Identifier i ? i : Identifier.fromNamespaceAndPath(id.getNamespace(), id.getPath())); }
    default Identifier m_7981_(T value) { return getKey(value); }

    static <V, T extends V> T register(Registry<V> registry, Identifier id, T value) {
        registry.register(ResourceKey.create(registry.key(), id), value);
        return value;
    }
    static <V, T extends V> T register(Registry<V> registry, ResourceKey<V> key, T value) {
        registry.register(key, value);
        return value;
    }
    static <T> Holder.Reference<T> registerForHolder(Registry<T> registry, ResourceKey<T> key, T value) {
        return registry.register(key, value);
    }
}
