/*
 * Stands in for Mojang's DataFixerUpper serialization library (a small working replacement for
 * cubicearth's stand-in host, over Gson). DynamicOps: the data format a codec reads and writes.
 */
package com.mojang.serialization;

/**
 * The format handed to {@link Codec#parse} and {@link Codec#encodeStart}. Every format here is
 * Gson's {@code JsonElement}, so this has no methods: the codecs only pass it down, and a codec
 * that needs registry lookups casts it to the host's {@code RegistryOps}. Plain JSON is
 * {@link JsonOps#INSTANCE}.
 */
public interface DynamicOps<T> {
}
