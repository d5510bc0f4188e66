/*
 * Stands in for Mojang's DataFixerUpper serialization library (a small working replacement for
 * cubicearth's stand-in host, over Gson). Codec: reads a value from a JSON tree and writes it back.
 */
package com.mojang.serialization;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.Optional;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * Reads and writes one value as a JSON element. The ops are only passed down (see
 * {@link DynamicOps}); every codec works on Gson's {@code JsonElement}.
 */
public interface Codec<A> {
    Codec<Double> DOUBLE = primitive("number", JsonPrimitive::isNumber, JsonPrimitive::getAsDouble,
            JsonPrimitive::new);
    Codec<Integer> INT = primitive("number", JsonPrimitive::isNumber, JsonPrimitive::getAsInt,
            JsonPrimitive::new);
    Codec<Boolean> BOOL = primitive("boolean", JsonPrimitive::isBoolean,
            JsonPrimitive::getAsBoolean, JsonPrimitive::new);
    Codec<String> STRING = primitive("string", JsonPrimitive::isString, JsonPrimitive::getAsString,
            JsonPrimitive::new);

    /**
     * Reads a value from {@code input}. {@code ops} is what the caller gave {@link #parse}
     * ({@link JsonOps} or the host's RegistryOps), passed on to nested codecs.
     */
    DataResult<A> decode(DynamicOps<?> ops, JsonElement input);

    /** Writes {@code value} as a new JSON element; {@code ops} as in {@link #decode}. */
    DataResult<JsonElement> encode(A value, DynamicOps<?> ops);

    /** Decodes {@code input}, a {@code JsonElement} (the only format there is here). */
    default <T> DataResult<A> parse(DynamicOps<T> ops, T input) {
        return decode(ops, (JsonElement) input);
    }

    /** Encodes {@code value}; the result is a {@code JsonElement}. */
    @SuppressWarnings("unchecked")
    default <T> DataResult<T> encodeStart(DynamicOps<T> ops, A value) {
        return (DataResult<T>) (DataResult<?>) encode(value, ops);
    }

    /** The value under key {@code name}; a missing key is an error naming it. */
    default MapCodec<A> fieldOf(String name) {
        return new MapCodec<>() {
            @Override
            public DataResult<A> decode(DynamicOps<?> ops, JsonObject input) {
                JsonElement value = input.get(name);
                return value == null ? DataResult.error(() -> "No key " + name)
                        : Codec.this.decode(ops, value);
            }

            @Override
            public DataResult<JsonObject> encode(A value, DynamicOps<?> ops, JsonObject out) {
                return Codec.this.encode(value, ops).map(element -> {
                    out.add(name, element);
                    return out;
                });
            }
        };
    }

    /**
     * The value under key {@code name}, empty when the key is missing. A key that is present but
     * does not decode (a wrong type, say) is an error, not empty. An empty value is not written.
     */
    default MapCodec<Optional<A>> optionalFieldOf(String name) {
        MapCodec<A> field = fieldOf(name);
        return new MapCodec<>() {
            @Override
            public DataResult<Optional<A>> decode(DynamicOps<?> ops, JsonObject input) {
                return input.has(name) ? field.decode(ops, input).map(Optional::of)
                        : DataResult.success(Optional.empty());
            }

            @Override
            public DataResult<JsonObject> encode(Optional<A> value, DynamicOps<?> ops,
                    JsonObject out) {
                return value.isPresent() ? field.encode(value.get(), ops, out)
                        : DataResult.success(out);
            }
        };
    }

    /**
     * The value under key {@code name}, {@code defaultValue} when the key is missing. A key that
     * is present but does not decode is an error. The value is always written, even when it
     * equals the default.
     */
    default MapCodec<A> optionalFieldOf(String name, A defaultValue) {
        MapCodec<A> field = fieldOf(name);
        return new MapCodec<>() {
            @Override
            public DataResult<A> decode(DynamicOps<?> ops, JsonObject input) {
                return input.has(name) ? field.decode(ops, input)
                        : DataResult.success(defaultValue);
            }

            @Override
            public DataResult<JsonObject> encode(A value, DynamicOps<?> ops, JsonObject out) {
                return field.encode(value, ops, out);
            }
        };
    }

    /** Decodes through this codec and then {@code to}, which may fail; encodes via {@code from}. */
    default <S> Codec<S> comapFlatMap(Function<? super A, ? extends DataResult<? extends S>> to,
            Function<? super S, ? extends A> from) {
        return of((ops, input) -> decode(ops, input).flatMap(to),
                (value, ops) -> encode(from.apply(value), ops));
    }

    /** Decodes through this codec and then {@code to}; encodes through {@code from}. */
    default <S> Codec<S> xmap(Function<? super A, ? extends S> to,
            Function<? super S, ? extends A> from) {
        return comapFlatMap(value -> DataResult.success(to.apply(value)), from);
    }

    private static <A> Codec<A> of(BiFunction<DynamicOps<?>, JsonElement, DataResult<A>> decoder,
            BiFunction<A, DynamicOps<?>, DataResult<JsonElement>> encoder) {
        return new Codec<>() {
            @Override
            public DataResult<A> decode(DynamicOps<?> ops, JsonElement input) {
                return decoder.apply(ops, input);
            }

            @Override
            public DataResult<JsonElement> encode(A value, DynamicOps<?> ops) {
                return encoder.apply(value, ops);
            }
        };
    }

    /** A JSON primitive of one kind ({@code is}); any other element is an error. */
    private static <A> Codec<A> primitive(String kind, Predicate<JsonPrimitive> is,
            Function<JsonPrimitive, A> read, Function<A, JsonElement> write) {
        return of((ops, input) -> input instanceof JsonPrimitive p && is.test(p)
                        ? DataResult.success(read.apply(p))
                        : DataResult.error(() -> "Not a " + kind + ": " + input),
                (value, ops) -> DataResult.success(write.apply(value)));
    }
}
