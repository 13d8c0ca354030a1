// Stand-in for Minecraft's net.minecraft.core.component.DataComponentMap, written from the mod's callers.
package net.minecraft.core.component;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public interface DataComponentMap {
    DataComponentMap EMPTY = new Simple(Map.of());

    <T> T get(DataComponentType<? extends T> type);
    Set<DataComponentType<?>> keySet();

    default boolean has(DataComponentType<?> type) { return get(type) != null; }
    default <T> T getOrDefault(DataComponentType<? extends T> type, T fallback) {
        T v = get(type);
        return v != null ? v : fallback;
    }
    default int size() { return keySet().size(); }
    default boolean isEmpty() { return keySet().isEmpty(); }

    static Builder builder() { return new Builder(); }

    final class Simple implements DataComponentMap {
        private final Map<DataComponentType<?>, Object> values;

        Simple(Map<DataComponentType<?>, Object> values) { this.values = values; }

        @SuppressWarnings("unchecked")
        @Override public <T> T get(DataComponentType<? extends T> type) { return (T) values.get(type); }
        @Override public Set<DataComponentType<?>> keySet() { return Collections.unmodifiableSet(values.keySet()); }
        @Override public boolean equals(Object o) { return o instanceof Simple s && s.values.equals(values); }
        @Override public int hashCode() { return values.hashCode(); }
        @Override public String toString() { return values.toString(); }
    }

    final class Builder {
        private final Map<DataComponentType<?>, Object> values = new LinkedHashMap<>();

        public <T> Builder set(DataComponentType<T> type, T value) {
            if (value == null) values.remove(type); else values.put(type, value);
            return this;
        }
        public Builder addAll(DataComponentMap other) {
            for (DataComponentType<?> t : other.keySet()) values.put(t, other.get(t));
            return this;
        }
        public DataComponentMap build() { return values.isEmpty() ? EMPTY : new Simple(new LinkedHashMap<>(values)); }
    }
}
