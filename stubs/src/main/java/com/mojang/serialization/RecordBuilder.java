// Stand-in for Mojang DataFixerUpper's com.mojang.serialization.RecordBuilder, written from the mod's callers.
package com.mojang.serialization;

import java.util.LinkedHashMap;
import java.util.Map;

public interface RecordBuilder<T> {
    DynamicOps<T> ops();

    RecordBuilder<T> add(T key, T value);

    RecordBuilder<T> add(T key, DataResult<T> value);

    RecordBuilder<T> withErrorsFrom(DataResult<?> result);

    DataResult<T> build(T prefix);

    default RecordBuilder<T> add(String key, T value) { return add(ops().createString(key), value); }

    default RecordBuilder<T> add(String key, DataResult<T> value) { return add(ops().createString(key), value); }

    default <E> RecordBuilder<T> add(String key, E input, Codec<E> codec) { return add(key, codec.encodeStart(ops(), input)); }

    final class MapBuilder<T> implements RecordBuilder<T> {
        private final DynamicOps<T> ops;
        private final Map<T, T> entries = new LinkedHashMap<>();
        private DataResult<?> errors = DataResult.success(Boolean.TRUE);

        public MapBuilder(DynamicOps<T> ops) { this.ops = ops; }

        @Override public DynamicOps<T> ops() { return ops; }

        @Override
        public RecordBuilder<T> add(T key, T value) {
            entries.put(key, value);
            return this;
        }

        @Override
        public RecordBuilder<T> add(T key, DataResult<T> value) {
            value.resultOrPartial().ifPresent(v -> entries.put(key, v));
            return withErrorsFrom(value);
        }

        @Override
        public RecordBuilder<T> withErrorsFrom(DataResult<?> result) {
            if (result instanceof DataResult.Error<?> error) {
                DataResult<?> previous = errors;
                errors = previous instanceof DataResult.Error<?> e
                        ? DataResult.error(() -> e.message() + "; " + error.message())
                        : DataResult.error(error::message);
            }
            return this;
        }

        @Override
        public DataResult<T> build(T prefix) {
            // Entries and errors stay in place after building, so a second build repeats them;
            // DataFixerUpper's builders reset to empty after build.
            DataResult<T> merged = ops.mergeToMap(prefix == null ? ops.emptyMap() : prefix.equals(ops.empty()) ? ops.emptyMap() : prefix, entries);
            if (errors instanceof DataResult.Error<?> error) return DataResult.error(error::message, merged.resultOrPartial().orElse(null));
            return merged;
        }
    }
}
