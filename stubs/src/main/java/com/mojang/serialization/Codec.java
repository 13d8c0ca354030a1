// Stand-in for Mojang DataFixerUpper's com.mojang.serialization.Codec, written from the mod's callers.
package com.mojang.serialization;

import com.mojang.datafixers.util.Either;
import com.mojang.datafixers.util.Pair;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.IntStream;
import java.util.stream.LongStream;

public interface Codec<A> {
    <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix);

    <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input);

    default <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input) { return encode(input, ops, ops.empty()); }

    default <T> DataResult<A> parse(DynamicOps<T> ops, T input) { return decode(ops, input).map(Pair::getFirst); }

    default <T> DataResult<A> parse(Dynamic<T> input) { return parse(input.getOps(), input.getValue()); }

    default MapCodec<A> fieldOf(String name) { return MapCodec.field(name, this); }

    default MapCodec<Optional<A>> optionalFieldOf(String name) { return MapCodec.optionalField(name, this, false); }

    default MapCodec<Optional<A>> lenientOptionalFieldOf(String name) { return MapCodec.optionalField(name, this, true); }

    default MapCodec<A> optionalFieldOf(String name, A defaultValue) {
        return MapCodec.optionalField(name, this, false).xmap(o -> o.orElse(defaultValue),
                a -> Objects.equals(a, defaultValue) ? Optional.empty() : Optional.of(a));
    }

    default MapCodec<A> lenientOptionalFieldOf(String name, A defaultValue) {
        return MapCodec.optionalField(name, this, true).xmap(o -> o.orElse(defaultValue),
                a -> Objects.equals(a, defaultValue) ? Optional.empty() : Optional.of(a));
    }

    default Codec<List<A>> listOf() { return list(this); }

    default <S> Codec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        return flatXmap(a -> DataResult.success(to.apply(a)), s -> DataResult.success(from.apply(s)));
    }

    default <S> Codec<S> comapFlatMap(Function<? super A, ? extends DataResult<? extends S>> to, Function<? super S, ? extends A> from) {
        return flatXmap(to, s -> DataResult.success(from.apply(s)));
    }

    default <S> Codec<S> flatComapMap(Function<? super A, ? extends S> to, Function<? super S, ? extends DataResult<? extends A>> from) {
        return flatXmap(a -> DataResult.success(to.apply(a)), from);
    }

    default <S> Codec<S> flatXmap(Function<? super A, ? extends DataResult<? extends S>> to, Function<? super S, ? extends DataResult<? extends A>> from) {
        Codec<A> self = this;
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encode(S input, DynamicOps<T> ops, T prefix) {
                return from.apply(input).map(a -> (A) a).flatMap(a -> self.encode(a, ops, prefix));
            }

            @Override
            public <T> DataResult<Pair<S, T>> decode(DynamicOps<T> ops, T input) {
                return self.decode(ops, input).flatMap(p -> to.apply(p.getFirst()).map(s -> Pair.of((S) s, p.getSecond())));
            }

            @Override
            public String toString() { return self + "[mapped]"; }
        };
    }

    default Codec<A> validate(Function<A, DataResult<A>> checker) { return flatXmap(checker, checker); }

    default Codec<A> orElse(A value) {
        Codec<A> self = this;
        return new Codec<>() {
            @Override public <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix) { return self.encode(input, ops, prefix); }

            @Override
            public <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input) {
                DataResult<Pair<A, T>> result = self.decode(ops, input);
                return result.isSuccess() ? result : DataResult.success(Pair.of(value, input));
            }
        };
    }

    /**
     * Returns this same codec. DFU's stable() instead wraps the codec so that its results carry a
     * stable Lifecycle, which this stub does not track.
     */
    default Codec<A> stable() { return this; }

    static <A> Codec<A> of(Encoder<A> encoder, Decoder<A> decoder) {
        return new Codec<>() {
            @Override public <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix) { return encoder.encode(input, ops, prefix); }
            @Override public <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input) { return decoder.decode(ops, input); }
        };
    }

    interface Encoder<A> {
        <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix);
    }

    interface Decoder<A> {
        <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input);
    }

    static <A> Codec<A> primitive(String name, Function<Object, ?> unused, PrimitiveEncoder<A> encoder, PrimitiveDecoder<A> decoder) {
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix) {
                return ops.mergeToPrimitive(prefix, encoder.create(ops, input));
            }

            @Override
            public <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input) {
                return decoder.read(ops, input).map(a -> Pair.of(a, ops.empty()));
            }

            @Override
            public String toString() { return name; }
        };
    }

    interface PrimitiveEncoder<A> {
        <T> T create(DynamicOps<T> ops, A value);
    }

    interface PrimitiveDecoder<A> {
        <T> DataResult<A> read(DynamicOps<T> ops, T input);
    }

    Codec<Boolean> BOOL = primitive("Bool", null, new PrimitiveEncoder<>() {
        public <T> T create(DynamicOps<T> ops, Boolean value) { return ops.createBoolean(value); }
    }, new PrimitiveDecoder<>() {
        public <T> DataResult<Boolean> read(DynamicOps<T> ops, T input) { return ops.getBooleanValue(input); }
    });
    Codec<Byte> BYTE = primitive("Byte", null, new PrimitiveEncoder<>() {
        public <T> T create(DynamicOps<T> ops, Byte value) { return ops.createByte(value); }
    }, new PrimitiveDecoder<>() {
        public <T> DataResult<Byte> read(DynamicOps<T> ops, T input) { return ops.getNumberValue(input).map(Number::byteValue); }
    });
    Codec<Short> SHORT = primitive("Short", null, new PrimitiveEncoder<>() {
        public <T> T create(DynamicOps<T> ops, Short value) { return ops.createShort(value); }
    }, new PrimitiveDecoder<>() {
        public <T> DataResult<Short> read(DynamicOps<T> ops, T input) { return ops.getNumberValue(input).map(Number::shortValue); }
    });
    Codec<Integer> INT = primitive("Int", null, new PrimitiveEncoder<>() {
        public <T> T create(DynamicOps<T> ops, Integer value) { return ops.createInt(value); }
    }, new PrimitiveDecoder<>() {
        public <T> DataResult<Integer> read(DynamicOps<T> ops, T input) { return ops.getNumberValue(input).map(Number::intValue); }
    });
    Codec<Long> LONG = primitive("Long", null, new PrimitiveEncoder<>() {
        public <T> T create(DynamicOps<T> ops, Long value) { return ops.createLong(value); }
    }, new PrimitiveDecoder<>() {
        public <T> DataResult<Long> read(DynamicOps<T> ops, T input) { return ops.getNumberValue(input).map(Number::longValue); }
    });
    Codec<Float> FLOAT = primitive("Float", null, new PrimitiveEncoder<>() {
        public <T> T create(DynamicOps<T> ops, Float value) { return ops.createFloat(value); }
    }, new PrimitiveDecoder<>() {
        public <T> DataResult<Float> read(DynamicOps<T> ops, T input) { return ops.getNumberValue(input).map(Number::floatValue); }
    });
    Codec<Double> DOUBLE = primitive("Double", null, new PrimitiveEncoder<>() {
        public <T> T create(DynamicOps<T> ops, Double value) { return ops.createDouble(value); }
    }, new PrimitiveDecoder<>() {
        public <T> DataResult<Double> read(DynamicOps<T> ops, T input) { return ops.getNumberValue(input).map(Number::doubleValue); }
    });
    Codec<String> STRING = primitive("String", null, new PrimitiveEncoder<>() {
        public <T> T create(DynamicOps<T> ops, String value) { return ops.createString(value); }
    }, new PrimitiveDecoder<>() {
        public <T> DataResult<String> read(DynamicOps<T> ops, T input) { return ops.getStringValue(input); }
    });
    Codec<IntStream> INT_STREAM = primitive("IntStream", null, new PrimitiveEncoder<>() {
        public <T> T create(DynamicOps<T> ops, IntStream value) { return ops.createIntList(value); }
    }, new PrimitiveDecoder<>() {
        public <T> DataResult<IntStream> read(DynamicOps<T> ops, T input) { return ops.getIntStream(input); }
    });
    Codec<LongStream> LONG_STREAM = primitive("LongStream", null, new PrimitiveEncoder<>() {
        public <T> T create(DynamicOps<T> ops, LongStream value) { return ops.createLongList(value); }
    }, new PrimitiveDecoder<>() {
        public <T> DataResult<LongStream> read(DynamicOps<T> ops, T input) { return ops.getLongStream(input); }
    });
    Codec<ByteBuffer> BYTE_BUFFER = primitive("ByteBuffer", null, new PrimitiveEncoder<>() {
        public <T> T create(DynamicOps<T> ops, ByteBuffer value) { return ops.createByteList(value); }
    }, new PrimitiveDecoder<>() {
        public <T> DataResult<ByteBuffer> read(DynamicOps<T> ops, T input) { return ops.getByteBuffer(input); }
    });

    /**
     * Both directions stop at the first element that fails and return that element's error with no
     * partial list. DFU's list codec keeps going, returns the elements that did work as a partial
     * result and joins the errors. When decoding, this stub also pairs the list with the whole
     * input, whereas DFU pairs it with a list of the elements that failed.
     */
    static <A> Codec<List<A>> list(Codec<A> element) {
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encode(List<A> input, DynamicOps<T> ops, T prefix) {
                List<T> out = new ArrayList<>();
                for (A a : input) {
                    DataResult<T> encoded = element.encodeStart(ops, a);
                    if (encoded.result().isEmpty()) return encoded;
                    out.add(encoded.result().get());
                }
                return ops.mergeToList(prefix == null || prefix.equals(ops.empty()) ? ops.emptyList() : prefix, out);
            }

            @Override
            public <T> DataResult<Pair<List<A>, T>> decode(DynamicOps<T> ops, T input) {
                return ops.getStream(input).flatMap(stream -> {
                    List<A> out = new ArrayList<>();
                    for (T value : stream.toList()) {
                        DataResult<A> parsed = element.parse(ops, value);
                        if (parsed.result().isEmpty()) return DataResult.error(() -> parsed.error().map(DataResult.Error::message).orElse("?"));
                        out.add(parsed.result().get());
                    }
                    return DataResult.success(Pair.of(List.copyOf(out), input));
                });
            }

            @Override
            public String toString() { return "List[" + element + "]"; }
        };
    }

    /**
     * Decoding stops at the first entry whose key or value fails and returns no partial map. DFU's
     * map codec goes on through the remaining entries and returns the ones that parsed as a
     * partial result.
     */
    static <K, V> Codec<Map<K, V>> unboundedMap(Codec<K> keyCodec, Codec<V> elementCodec) {
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encode(Map<K, V> input, DynamicOps<T> ops, T prefix) {
                RecordBuilder<T> builder = new RecordBuilder.MapBuilder<>(ops);
                for (Map.Entry<K, V> entry : input.entrySet()) {
                    DataResult<T> key = keyCodec.encodeStart(ops, entry.getKey());
                    if (key.result().isEmpty()) return key;
                    builder.add(key.result().get(), elementCodec.encodeStart(ops, entry.getValue()));
                }
                return builder.build(prefix);
            }

            @Override
            public <T> DataResult<Pair<Map<K, V>, T>> decode(DynamicOps<T> ops, T input) {
                return ops.getMapValues(input).flatMap(entries -> {
                    Map<K, V> out = new LinkedHashMap<>();
                    for (Pair<T, T> entry : entries.toList()) {
                        DataResult<K> key = keyCodec.parse(ops, entry.getFirst());
                        DataResult<V> value = elementCodec.parse(ops, entry.getSecond());
                        if (key.result().isEmpty() || value.result().isEmpty()) {
                            return DataResult.error(() -> "Failed to parse map entry " + entry);
                        }
                        out.put(key.result().get(), value.result().get());
                    }
                    return DataResult.success(Pair.of(Map.copyOf(out), input));
                });
            }

            @Override
            public String toString() { return "UnboundedMap[" + keyCodec + " -> " + elementCodec + "]"; }
        };
    }

    static <F, S> Codec<Either<F, S>> either(Codec<F> first, Codec<S> second) {
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encode(Either<F, S> input, DynamicOps<T> ops, T prefix) {
                return input.map(f -> first.encode(f, ops, prefix), s -> second.encode(s, ops, prefix));
            }

            @Override
            public <T> DataResult<Pair<Either<F, S>, T>> decode(DynamicOps<T> ops, T input) {
                // When both alternatives fail, only the second one's error is returned and the
                // first one's error is dropped. DFU's either codec instead falls back to whichever
                // attempt has a partial result, and otherwise reports both errors together.
                DataResult<Pair<Either<F, S>, T>> left = first.decode(ops, input).map(p -> p.mapFirst(Either::left));
                if (left.isSuccess()) return left;
                return second.decode(ops, input).map(p -> p.mapFirst(Either::right));
            }
        };
    }

    static <A> Codec<A> unit(A value) { return MapCodec.unit(value).codec(); }

    /**
     * Calls the supplier again on every encode and decode. DFU memoizes the supplier, so the
     * delegate codec is built only once.
     */
    static <A> Codec<A> lazyInitialized(Supplier<Codec<A>> delegate) {
        return new Codec<>() {
            @Override public <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix) { return delegate.get().encode(input, ops, prefix); }
            @Override public <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input) { return delegate.get().decode(ops, input); }
        };
    }

    static Codec<Integer> intRange(int min, int max) {
        return INT.validate(v -> v >= min && v <= max ? DataResult.success(v) : DataResult.error(() -> "Value " + v + " outside of range [" + min + ":" + max + "]", v));
    }

    static Codec<Float> floatRange(float min, float max) {
        return FLOAT.validate(v -> v >= min && v <= max ? DataResult.success(v) : DataResult.error(() -> "Value " + v + " outside of range [" + min + ":" + max + "]", v));
    }

    static Codec<Double> doubleRange(double min, double max) {
        return DOUBLE.validate(v -> v >= min && v <= max ? DataResult.success(v) : DataResult.error(() -> "Value " + v + " outside of range [" + min + ":" + max + "]", v));
    }
}
