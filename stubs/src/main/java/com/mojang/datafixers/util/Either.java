/*
 * Stands in for Mojang's DataFixerUpper serialization library (a small working replacement for
 * cubicearth's stand-in host). Either: a left or a right value, the other one null.
 */
package com.mojang.datafixers.util;

import java.util.function.Function;

public record Either<L, R>(L left, R right) {

    /** The left value through {@code onLeft}, or the right one through {@code onRight}. */
    public <C, D> Either<C, D> mapBoth(Function<? super L, ? extends C> onLeft,
            Function<? super R, ? extends D> onRight) {
        return left != null ? new Either<>(onLeft.apply(left), null) : new Either<>(null, onRight.apply(right));
    }
}
