// Stand-in for Mojang DataFixerUpper's com.mojang.serialization.DynamicOps, written from the mod's callers.
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.stream.IntStream;
import java.util.stream.LongStream;
import java.util.stream.Stream;

public interface DynamicOps<T> {
    T empty();

    T createNumeric(Number value);

    T createString(String value);

    T createList(Stream<T> input);

    T createMap(Stream<Pair<T, T>> map);

    DataResult<Number> getNumberValue(T input);

    DataResult<String> getStringValue(T input);

    DataResult<Stream<T>> getStream(T input);

    DataResult<Stream<Pair<T, T>>> getMapValues(T input);

    DataResult<T> mergeToList(T list, T value);

    DataResult<T> mergeToMap(T map, T key, T value);

    T remove(T input, String key);

    default T emptyMap() { return createMap(Stream.empty()); }

    default T emptyList() { return createList(Stream.empty()); }

    default T createByte(byte value) { return createNumeric(value); }

    default T createShort(short value) { return createNumeric(value); }

    default T createInt(int value) { return createNumeric(value); }

    default T createLong(long value) { return createNumeric(value); }

    default T createFloat(float value) { return createNumeric(value); }

    default T createDouble(double value) { return createNumeric(value); }

    default T createBoolean(boolean value) { return createByte((byte) (value ? 1 : 0)); }

    default DataResult<Boolean> getBooleanValue(T input) { return getNumberValue(input).map(number -> number.byteValue() != 0); }

    default Number getNumberValue(T input, Number defaultValue) { return getNumberValue(input).result().orElse(defaultValue); }

    default T createMap(Map<T, T> map) { return createMap(map.entrySet().stream().map(e -> Pair.of(e.getKey(), e.getValue()))); }

    default DataResult<MapLike<T>> getMap(T input) {
        return getMapValues(input).flatMap(entries -> {
            Map<T, T> map = new LinkedHashMap<>();
            entries.forEach(pair -> map.put(pair.getFirst(), pair.getSecond()));
            return DataResult.success(MapLike.forMap(map, this));
        });
    }

    default DataResult<Consumer<Consumer<T>>> getList(T input) {
        return getStream(input).map(stream -> {
            List<T> list = stream.toList();
            return consumer -> list.forEach(consumer);
        });
    }

    default DataResult<T> mergeToList(T list, List<T> values) {
        DataResult<T> result = DataResult.success(list);
        for (T value : values) result = result.flatMap(r -> mergeToList(r, value));
        return result;
    }

    default DataResult<T> mergeToMap(T map, Map<T, T> values) {
        DataResult<T> result = DataResult.success(map);
        for (Map.Entry<T, T> entry : values.entrySet()) result = result.flatMap(r -> mergeToMap(r, entry.getKey(), entry.getValue()));
        return result;
    }

    default DataResult<T> mergeToMap(T map, MapLike<T> values) {
        DataResult<T> result = DataResult.success(map);
        for (Pair<T, T> entry : values.entries().toList()) result = result.flatMap(r -> mergeToMap(r, entry.getFirst(), entry.getSecond()));
        return result;
    }

    default DataResult<T> mergeToPrimitive(T prefix, T value) {
        if (!prefix.equals(empty())) return DataResult.error(() -> "Do not know how to append a primitive value " + value + " to " + prefix, value);
        return DataResult.success(value);
    }

    default DataResult<ByteBuffer> getByteBuffer(T input) {
        return getStream(input).flatMap(stream -> {
            List<T> list = stream.toList();
            ByteBuffer buffer = ByteBuffer.allocate(list.size());
            for (T value : list) {
                Optional<Number> number = getNumberValue(value).result();
                if (number.isEmpty()) return DataResult.error(() -> "Some elements are not bytes: " + input);
                buffer.put(number.get().byteValue());
            }
            return DataResult.success(buffer.flip());
        });
    }

    default T createByteList(ByteBuffer input) {
        List<T> values = new ArrayList<>();
        for (int i = 0; i < input.limit(); i++) values.add(createByte(input.get(i)));
        return createList(values.stream());
    }

    default DataResult<IntStream> getIntStream(T input) {
        return getStream(input).flatMap(stream -> {
            List<T> list = stream.toList();
            int[] values = new int[list.size()];
            for (int i = 0; i < values.length; i++) {
                Optional<Number> number = getNumberValue(list.get(i)).result();
                if (number.isEmpty()) return DataResult.error(() -> "Some elements are not ints: " + input);
                values[i] = number.get().intValue();
            }
            return DataResult.success(IntStream.of(values));
        });
    }

    default T createIntList(IntStream input) { return createList(input.mapToObj(this::createInt)); }

    default DataResult<LongStream> getLongStream(T input) {
        return getStream(input).flatMap(stream -> {
            List<T> list = stream.toList();
            long[] values = new long[list.size()];
            for (int i = 0; i < values.length; i++) {
                Optional<Number> number = getNumberValue(list.get(i)).result();
                if (number.isEmpty()) return DataResult.error(() -> "Some elements are not longs: " + input);
                values[i] = number.get().longValue();
            }
            return DataResult.success(LongStream.of(values));
        });
    }

    default T createLongList(LongStream input) { return createList(input.mapToObj(this::createLong)); }

    default DataResult<T> get(T input, String key) {
        return getMap(input).flatMap(map -> {
            T value = map.get(key);
            return value == null ? DataResult.error(() -> "No key " + key + " in " + input) : DataResult.success(value);
        });
    }

    default T set(T input, String key, T value) {
        return mergeToMap(input, createString(key), value).result().orElse(input);
    }

    /**
     * DFU declares convertTo with no body, so each ops class supplies its own conversion. This
     * default probes the input as a map, then as a list, then as a string, then as a number, and
     * has no step for booleans. Anything that matches none of these becomes outOps.empty().
     */
    default <U> U convertTo(DynamicOps<U> outOps, T input) {
        if (outOps == this) {
            @SuppressWarnings("unchecked") U same = (U) input;
            return same;
        }
        Optional<Stream<Pair<T, T>>> map = getMapValues(input).result();
        if (map.isPresent()) {
            return outOps.createMap(map.get().map(e -> Pair.of(convertTo(outOps, e.getFirst()), convertTo(outOps, e.getSecond()))));
        }
        Optional<Stream<T>> list = getStream(input).result();
        if (list.isPresent()) return outOps.createList(list.get().map(e -> convertTo(outOps, e)));
        Optional<String> string = getStringValue(input).result();
        if (string.isPresent()) return outOps.createString(string.get());
        Optional<Number> number = getNumberValue(input).result();
        if (number.isPresent()) {
            Number n = number.get();
            if (n instanceof Byte b) return outOps.createByte(b);
            if (n instanceof Short s) return outOps.createShort(s);
            if (n instanceof Integer i) return outOps.createInt(i);
            if (n instanceof Long l) return outOps.createLong(l);
            if (n instanceof Float f) return outOps.createFloat(f);
            return outOps.createDouble(n.doubleValue());
        }
        return outOps.empty();
    }

    /**
     * DFU's withDecoder returns a function from an input to its decode result. This one parses the
     * given input at once and returns only the decoded value, without the remaining input.
     */
    default <E> DataResult<E> withDecoder(Codec<E> codec, T input) { return codec.parse(this, input); }
}
