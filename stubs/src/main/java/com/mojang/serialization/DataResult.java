/*
 * Stands in for Mojang's DataFixerUpper serialization library (a small working replacement for
 * cubicearth's stand-in host, over Gson). DataResult: a decoded or encoded value, or an error
 * message.
 */
package com.mojang.serialization;

import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;

/** Either a {@link Success} holding a value or an {@link Error} holding a message. */
public sealed interface DataResult<R> permits DataResult.Success, DataResult.Error {
    static <R> DataResult<R> success(R value) {
        return new Success<>(value);
    }

    /** An error; the message is taken at once. */
    static <R> DataResult<R> error(Supplier<String> message) {
        return new Error<>(message.get());
    }

    /** This error, or empty for a success. */
    Optional<Error<R>> error();

    /** The value; an error throws IllegalStateException with its message. */
    R getOrThrow();

    /** The value passed through {@code f}; an error stays as it is. */
    <R2> DataResult<R2> map(Function<? super R, ? extends R2> f);

    /** The result of {@code f} on the value; an error stays as it is. */
    <R2> DataResult<R2> flatMap(Function<? super R, ? extends DataResult<? extends R2>> f);

    record Success<R>(R value) implements DataResult<R> {
        @Override
        public Optional<Error<R>> error() {
            return Optional.empty();
        }

        @Override
        public R getOrThrow() {
            return value;
        }

        @Override
        public <R2> DataResult<R2> map(Function<? super R, ? extends R2> f) {
            return new Success<>(f.apply(value));
        }

        @Override
        @SuppressWarnings("unchecked")
        public <R2> DataResult<R2> flatMap(
                Function<? super R, ? extends DataResult<? extends R2>> f) {
            // A result is only ever read, so a result of a subtype serves as one of R2.
            return (DataResult<R2>) f.apply(value);
        }
    }

    record Error<R>(String message) implements DataResult<R> {
        @Override
        public Optional<Error<R>> error() {
            return Optional.of(this);
        }

        @Override
        public R getOrThrow() {
            throw new IllegalStateException(message);
        }

        @Override
        public <R2> DataResult<R2> map(Function<? super R, ? extends R2> f) {
            return new Error<>(message);
        }

        @Override
        public <R2> DataResult<R2> flatMap(
                Function<? super R, ? extends DataResult<? extends R2>> f) {
            return new Error<>(message);
        }
    }
}
