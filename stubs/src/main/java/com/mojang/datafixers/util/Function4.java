/*
 * Stands in for Mojang's DataFixerUpper serialization library (a small working replacement for
 * cubicearth's stand-in host, over Gson). Function4: a function of 4 arguments, the constructor
 * a record codec of 4 fields hands its values to.
 */
package com.mojang.datafixers.util;

@FunctionalInterface
public interface Function4<T1, T2, T3, T4, R> {
    R apply(T1 t1, T2 t2, T3 t3, T4 t4);
}
