// Stand-in for DataFixerUpper (written from this mod's callers): a value of one of two types.
package com.mojang.datafixers.util;

import java.util.function.Function;

public final class Either<L, R> {
    private final boolean isLeft;
    private final Object value;

    private Either(boolean isLeft, Object value) {
        this.isLeft = isLeft;
        this.value = value;
    }

    public static <L, R> Either<L, R> left(L value) {
        return new Either<>(true, value);
    }

    public static <L, R> Either<L, R> right(R value) {
        return new Either<>(false, value);
    }

    @SuppressWarnings("unchecked")
    public <C> C map(Function<? super L, ? extends C> left, Function<? super R, ? extends C> right) {
        return isLeft ? left.apply((L) value) : right.apply((R) value);
    }
}
