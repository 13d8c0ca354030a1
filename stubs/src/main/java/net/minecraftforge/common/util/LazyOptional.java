// Stand-in for Forge's net.minecraftforge.common.util.LazyOptional, written from the mod's callers.
package net.minecraftforge.common.util;

import java.util.Optional;
import java.util.function.Supplier;

/** A capability value made on first use. */
public final class LazyOptional<T> {
    private final Supplier<T> supplier;
    private T value;
    private boolean resolved;

    private LazyOptional(Supplier<T> supplier) {
        this.supplier = supplier;
    }

    public static <T> LazyOptional<T> of(Supplier<T> supplier) {
        return new LazyOptional<>(supplier);
    }

    public Optional<T> resolve() {
        if (!resolved) {
            value = supplier == null ? null : supplier.get();
            resolved = true;
        }
        return Optional.ofNullable(value);
    }
}
