// Stand-in for Mojang DataFixerUpper's com.mojang.serialization.codecs.RecordCodecBuilder, written from the mod's callers.
package com.mojang.serialization.codecs;

import com.mojang.datafixers.Products;
import com.mojang.datafixers.kinds.App;
import com.mojang.datafixers.kinds.Applicative;
import com.mojang.datafixers.kinds.K1;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.MapLike;
import com.mojang.serialization.RecordBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

@SuppressWarnings("unchecked")
public final class RecordCodecBuilder<O, F> implements App<RecordCodecBuilder.Mu<O>, F> {
    public static final class Mu<O> implements K1 {
    }

    private interface PartEncoder<O> {
        <T> RecordBuilder<T> encode(O input, DynamicOps<T> ops, RecordBuilder<T> builder);
    }

    private interface PartDecoder<F> {
        <T> DataResult<F> decode(DynamicOps<T> ops, MapLike<T> input);
    }

    private final PartEncoder<O> encoder;
    private final PartDecoder<F> decoder;

    private RecordCodecBuilder(PartEncoder<O> encoder, PartDecoder<F> decoder) {
        this.encoder = encoder;
        this.decoder = decoder;
    }

    public static <O, F> RecordCodecBuilder<O, F> of(Function<O, F> getter, MapCodec<F> codec) {
        return new RecordCodecBuilder<>(new PartEncoder<>() {
            @Override
            public <T> RecordBuilder<T> encode(O input, DynamicOps<T> ops, RecordBuilder<T> builder) {
                return codec.encode(getter.apply(input), ops, builder);
            }
        }, new PartDecoder<>() {
            @Override
            public <T> DataResult<F> decode(DynamicOps<T> ops, MapLike<T> input) { return codec.decode(ops, input); }
        });
    }

    public static <O, F> RecordCodecBuilder<O, F> of(Function<O, F> getter, String name, Codec<F> codec) {
        return of(getter, codec.fieldOf(name));
    }

    public static <O, F> RecordCodecBuilder<O, F> unbox(App<Mu<O>, F> box) { return (RecordCodecBuilder<O, F>) box; }

    public static <O> Instance<O> instance() { return new Instance<>(); }

    public static <O> MapCodec<O> mapCodec(Function<Instance<O>, ? extends App<Mu<O>, O>> builder) {
        RecordCodecBuilder<O, O> record = unbox(builder.apply(new Instance<>()));
        return new MapCodec<>() {
            @Override
            public <T> DataResult<O> decode(DynamicOps<T> ops, MapLike<T> input) { return record.decoder.decode(ops, input); }

            @Override
            public <T> RecordBuilder<T> encode(O input, DynamicOps<T> ops, RecordBuilder<T> prefix) { return record.encoder.encode(input, ops, prefix); }

            @Override
            public String toString() { return "RecordCodec"; }
        };
    }

    public static <O> Codec<O> create(Function<Instance<O>, ? extends App<Mu<O>, O>> builder) {
        return mapCodec(builder).codec();
    }

    public static final class Instance<O> implements Applicative<Mu<O>, Instance.Mu<O>> {
        public static final class Mu<O> implements K1 {
        }

        /**
         * group is offered for one to six fields here; DataFixerUpper's Instance has overloads up
         * to sixteen.
         */
        public <T1> Products.P1<RecordCodecBuilder.Mu<O>, T1> group(App<RecordCodecBuilder.Mu<O>, T1> t1) {
            return new Products.P1<>(t1);
        }

        public <T1, T2> Products.P2<RecordCodecBuilder.Mu<O>, T1, T2> group(App<RecordCodecBuilder.Mu<O>, T1> t1, App<RecordCodecBuilder.Mu<O>, T2> t2) {
            return new Products.P2<>(t1, t2);
        }

        public <T1, T2, T3> Products.P3<RecordCodecBuilder.Mu<O>, T1, T2, T3> group(App<RecordCodecBuilder.Mu<O>, T1> t1, App<RecordCodecBuilder.Mu<O>, T2> t2,
                                                                                  App<RecordCodecBuilder.Mu<O>, T3> t3) {
            return new Products.P3<>(t1, t2, t3);
        }

        public <T1, T2, T3, T4> Products.P4<RecordCodecBuilder.Mu<O>, T1, T2, T3, T4> group(App<RecordCodecBuilder.Mu<O>, T1> t1, App<RecordCodecBuilder.Mu<O>, T2> t2,
                                                                                          App<RecordCodecBuilder.Mu<O>, T3> t3, App<RecordCodecBuilder.Mu<O>, T4> t4) {
            return new Products.P4<>(t1, t2, t3, t4);
        }

        public <T1, T2, T3, T4, T5> Products.P5<RecordCodecBuilder.Mu<O>, T1, T2, T3, T4, T5> group(App<RecordCodecBuilder.Mu<O>, T1> t1, App<RecordCodecBuilder.Mu<O>, T2> t2,
                                                                                                  App<RecordCodecBuilder.Mu<O>, T3> t3, App<RecordCodecBuilder.Mu<O>, T4> t4,
                                                                                                  App<RecordCodecBuilder.Mu<O>, T5> t5) {
            return new Products.P5<>(t1, t2, t3, t4, t5);
        }

        public <T1, T2, T3, T4, T5, T6> Products.P6<RecordCodecBuilder.Mu<O>, T1, T2, T3, T4, T5, T6> group(App<RecordCodecBuilder.Mu<O>, T1> t1, App<RecordCodecBuilder.Mu<O>, T2> t2,
                                                                                                          App<RecordCodecBuilder.Mu<O>, T3> t3, App<RecordCodecBuilder.Mu<O>, T4> t4,
                                                                                                          App<RecordCodecBuilder.Mu<O>, T5> t5, App<RecordCodecBuilder.Mu<O>, T6> t6) {
            return new Products.P6<>(t1, t2, t3, t4, t5, t6);
        }

        @Override
        public <A> App<RecordCodecBuilder.Mu<O>, A> point(A value) {
            return new RecordCodecBuilder<O, A>(new PartEncoder<>() {
                @Override
                public <T> RecordBuilder<T> encode(O input, DynamicOps<T> ops, RecordBuilder<T> builder) { return builder; }
            }, new PartDecoder<>() {
                @Override
                public <T> DataResult<A> decode(DynamicOps<T> ops, MapLike<T> input) { return DataResult.success(value); }
            });
        }

        public <A> App<RecordCodecBuilder.Mu<O>, A> stable(A value) { return point(value); }

        @Override
        public <R> App<RecordCodecBuilder.Mu<O>, R> combine(List<App<RecordCodecBuilder.Mu<O>, ?>> parts, Function<Object[], R> function) {
            List<RecordCodecBuilder<O, ?>> builders = new ArrayList<>();
            for (App<RecordCodecBuilder.Mu<O>, ?> part : parts) builders.add((RecordCodecBuilder<O, ?>) part);
            return new RecordCodecBuilder<O, R>(new PartEncoder<>() {
                @Override
                public <T> RecordBuilder<T> encode(O input, DynamicOps<T> ops, RecordBuilder<T> builder) {
                    for (RecordCodecBuilder<O, ?> part : builders) builder = part.encoder.encode(input, ops, builder);
                    return builder;
                }
            }, new PartDecoder<>() {
                @Override
                public <T> DataResult<R> decode(DynamicOps<T> ops, MapLike<T> input) {
                    Object[] values = new Object[builders.size()];
                    for (int i = 0; i < values.length; i++) {
                        DataResult<?> result = builders.get(i).decoder.decode(ops, input);
                        // Stops at the first part that fails and returns only its message, with no
                        // partial value; DataFixerUpper decodes every field, joins all their
                        // errors and keeps a partial result where it can.
                        if (result.result().isEmpty()) {
                            DataResult.Error<?> error = result.error().orElseThrow();
                            return DataResult.error(error::message);
                        }
                        values[i] = result.result().get();
                    }
                    return DataResult.success(function.apply(values));
                }
            });
        }
    }
}
