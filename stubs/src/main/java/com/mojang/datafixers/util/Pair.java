/*
 * Stands in for Mojang's DataFixerUpper serialization library (a small working replacement for
 * cubicearth's stand-in host, over Gson). Pair: two values; nothing here reads them back, so none are kept.
 */
package com.mojang.datafixers.util;

/** Two values, as a biome search answers a position and a biome. */
public final class Pair<F, S> {
    private Pair(F first, S second) {
    }

    public static <F, S> Pair<F, S> of(F first, S second) {
        return new Pair<>(first, second);
    }
}
