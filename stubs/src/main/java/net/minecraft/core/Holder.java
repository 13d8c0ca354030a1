// Stand-in for Minecraft's net.minecraft.core.Holder, written from the mod's callers.
package net.minecraft.core;

import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

public interface Holder<T> {
    T value();

    default T m_203334_() { return value(); }
    default Optional<ResourceKey<T>> unwrapKey() { return Optional.empty(); }
    default Stream<TagKey<T>> tags() { return Stream.empty(); }
    default boolean is(ResourceKey<T> key) { return unwrapKey().map(k -> k == key).orElse(false); }
    default boolean is(Identifier id) { return unwrapKey().map(k -> k.identifier().equals(id)).orElse(false); }
    default boolean is(TagKey<T> tag) { return tags().anyMatch(t -> t.equals(tag)); }
    default boolean is(Holder<T> other) { return other != null && (other == this || other.value() == value()); }
    default boolean isBound() { return true; }
    default String getRegisteredName() { return unwrapKey().map(k -> k.identifier().toString()).orElse("[unregistered]"); }

    static <T> Holder<T> direct(T value) { return new Direct<>(value); }

    record Direct<T>(T value) implements Holder<T> {
    }

    /** A registry entry: its key, its value once bound, and the tags its registry gives it. */
    class Reference<T> implements Holder<T> {
        private final Registry<T> owner;
        private final ResourceKey<T> key;
        private T value;

        public Reference(Registry<T> owner, ResourceKey<T> key, T value) {
            this.owner = owner;
            this.key = key;
            this.value = value;
        }

        @Override public T value() {
            if (value == null) throw new IllegalStateException("Trying to access unbound value '" + key + "' from registry " + owner);
            return value;
        }
        public void bindValue(T v) { this.value = v; }
        public ResourceKey<T> key() { return key; }
        @Override public boolean isBound() { return value != null; }
        @Override public Optional<ResourceKey<T>> unwrapKey() { return Optional.of(key); }
        /**
         * Tags are read live from the owning registry and are empty when there is no owner.
         * Minecraft instead reads a set bound to the reference and throws if none was bound.
         */
        @Override public Stream<TagKey<T>> tags() { return owner == null ? Stream.empty() : owner.tagsOf(key).stream(); }
        @Override public String toString() { return "Reference{" + key + "=" + value + "}"; }
    }

    static <T> Set<TagKey<T>> noTags() { return Set.of(); }
}
