/*
 * Holds two final values as given; two pairs are equal when both sides are equal, with nulls
 * compared safely, and equal pairs get equal hashes.
 */
package com.sencha.util;

import java.util.Objects;

/**
 * Two values, equal when both are equal.
 */
public class Pair<L, R> {
    public static <L, R> Pair<L, R> create(L left, R right) {
        return new Pair<L, R>(left, right);
    }

    public Pair(L left, R right) {
        _left = left;
        _right = right;
    }

    public L getLeft() {
        return _left;
    }

    public R getRight() {
        return _right;
    }

    @Override
    public boolean equals(Object other) {
        // Any Pair passes this test whatever its type arguments, since generics are erased, so
        // equality rests on the values alone.
        if (!(other instanceof Pair)) {
            return false;
        }
        Pair<?, ?> pair = (Pair<?, ?>) other;
        return Objects.equals(_left, pair._left) && Objects.equals(_right, pair._right);
    }

    @Override
    public int hashCode() {
        return Objects.hash(_left, _right);
    }

    private final L _left;
    private final R _right;
}
