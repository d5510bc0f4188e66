/*
 * Stands in for Mojang's DataFixerUpper serialization library (a small working replacement for
 * cubicearth's stand-in host, over Gson). MapCodec: reads and writes some keys of a JSON object.
 */
package com.mojang.serialization;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.function.Function;

/**
 * Reads a value from some keys of a JSON object and writes it back as keys of an object, so that
 * several map codecs (the fields of a record) share one object.
 */
public abstract class MapCodec<A> {
    /**
     * Reads the value from its keys in {@code input}, which may hold other keys too.
     * {@code ops} is what the caller gave {@link Codec#parse} ({@link JsonOps} or the host's
     * RegistryOps), so a subclass that needs registry lookups casts it and answers from it, and
     * may read no key at all.
     */
    public abstract DataResult<A> decode(DynamicOps<?> ops, JsonObject input);

    /**
     * Writes the keys for {@code value} into {@code out} and answers {@code out}, or an error.
     * A subclass that has nothing to write answers {@code DataResult.success(out)}.
     */
    public abstract DataResult<JsonObject> encode(A value, DynamicOps<?> ops, JsonObject out);

    /** This map codec as a field of a record of type {@code O}, read from it by {@code getter}. */
    public final <O> RecordCodecBuilder<O, A> forGetter(Function<O, A> getter) {
        return RecordCodecBuilder.of(getter, this);
    }

    /** A codec for a whole JSON object holding this map codec's keys. */
    public final Codec<A> codec() {
        return new Codec<>() {
            @Override
            public DataResult<A> decode(DynamicOps<?> ops, JsonElement input) {
                return input instanceof JsonObject object ? MapCodec.this.decode(ops, object)
                        : DataResult.error(() -> "Not an object: " + input);
            }

            @Override
            public DataResult<JsonElement> encode(A value, DynamicOps<?> ops) {
                return MapCodec.this.encode(value, ops, new JsonObject()).map(out -> out);
            }
        };
    }
}
