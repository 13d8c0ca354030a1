// Stand-in for Minecraft's net.minecraft.server.network.Filterable, written from the mod's callers.
package net.minecraft.server.network;

import java.util.Optional;
import java.util.function.Function;

public record Filterable<T>(T raw, Optional<T> filtered) {
    public static <T> Filterable<T> passThrough(T value) { return new Filterable<>(value, Optional.empty()); }

    public T get(boolean filterEnabled) { return filterEnabled ? filtered.orElse(raw) : raw; }

    public <U> Filterable<U> map(Function<T, U> function) { return new Filterable<>(function.apply(raw), filtered.map(function)); }
}
