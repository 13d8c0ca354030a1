// Stand-in for Mojang DataFixerUpper's com.mojang.serialization.DataResult, written from the mod's callers.
package com.mojang.serialization;

import java.util.Optional;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Unlike DFU's DataResult, these results carry no Lifecycle, so success, error, map and flatMap
 * neither take one nor merge one.
 */
public sealed interface DataResult<R> permits DataResult.Success, DataResult.Error {
    static <R> DataResult<R> success(R result) { return new Success<>(result); }

    static <R> DataResult<R> error(Supplier<String> message) { return new Error<>(message, Optional.empty()); }

    static <R> DataResult<R> error(Supplier<String> message, R partial) { return new Error<>(message, Optional.ofNullable(partial)); }

    Optional<R> result();

    Optional<Error<R>> error();

    Optional<R> resultOrPartial();

    <T> DataResult<T> map(Function<? super R, ? extends T> function);

    <T> DataResult<T> flatMap(Function<? super R, ? extends DataResult<T>> function);

    DataResult<R> mapError(Function<String, String> function);

    default boolean isSuccess() { return this instanceof Success; }

    default boolean isError() { return this instanceof Error; }

    default Optional<R> resultOrPartial(Consumer<String> onError) {
        if (this instanceof Error<R> e) onError.accept(e.message());
        return resultOrPartial();
    }

    default <E extends Throwable> R getOrThrow(Function<String, E> exception) throws E {
        if (this instanceof Success<R> s) return s.value();
        throw exception.apply(((Error<R>) this).message());
    }

    default R getOrThrow() {
        return getOrThrow(IllegalStateException::new);
    }

    default R getPartialOrThrow() {
        return resultOrPartial().orElseThrow(() -> new IllegalStateException(error().map(Error::message).orElse("")));
    }

    default DataResult<R> ifSuccess(Consumer<? super R> consumer) {
        result().ifPresent(consumer);
        return this;
    }

    default DataResult<R> ifError(Consumer<? super Error<R>> consumer) {
        error().ifPresent(consumer);
        return this;
    }

    default <R2, S> DataResult<S> apply2(BiFunction<R, R2, S> function, DataResult<R2> second) {
        return flatMap(r -> second.map(r2 -> function.apply(r, r2)));
    }

    default DataResult<R> setPartial(R partial) {
        return this instanceof Error<R> e ? new Error<>(e.messageSupplier(), Optional.ofNullable(partial)) : this;
    }

    default DataResult<R> promotePartial(Consumer<String> onError) {
        if (this instanceof Error<R> e) {
            onError.accept(e.message());
            return e.partialValue().map(DataResult::success).orElse(this);
        }
        return this;
    }

    record Success<R>(R value) implements DataResult<R> {
        @Override public Optional<R> result() { return Optional.of(value); }
        @Override public Optional<Error<R>> error() { return Optional.empty(); }
        @Override public Optional<R> resultOrPartial() { return Optional.of(value); }
        @Override public <T> DataResult<T> map(Function<? super R, ? extends T> function) { return new Success<>(function.apply(value)); }
        @Override public <T> DataResult<T> flatMap(Function<? super R, ? extends DataResult<T>> function) { return function.apply(value); }
        @Override public DataResult<R> mapError(Function<String, String> function) { return this; }
    }

    record Error<R>(Supplier<String> messageSupplier, Optional<R> partialValue) implements DataResult<R> {
        public String message() { return messageSupplier.get(); }
        @Override public Optional<R> result() { return Optional.empty(); }
        @Override public Optional<Error<R>> error() { return Optional.of(this); }
        @Override public Optional<R> resultOrPartial() { return partialValue; }
        @Override public <T> DataResult<T> map(Function<? super R, ? extends T> function) { return new Error<>(messageSupplier, partialValue.map(function)); }

        @Override
        public <T> DataResult<T> flatMap(Function<? super R, ? extends DataResult<T>> function) {
            if (partialValue.isEmpty()) return new Error<>(messageSupplier, Optional.empty());
            DataResult<T> second = function.apply(partialValue.get());
            Optional<T> partial = second.resultOrPartial();
            return second instanceof Error<T> e ? new Error<>(() -> message() + "; " + e.message(), partial) : new Error<>(messageSupplier, partial);
        }

        @Override public DataResult<R> mapError(Function<String, String> function) { return new Error<>(() -> function.apply(message()), partialValue); }
        @Override public String toString() { return "DataResult.Error['" + message() + "']"; }
    }
}
