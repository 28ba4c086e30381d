package com.sencha.util;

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
        if (!(other instanceof Pair)) {
            return false;
        }
        Pair<?, ?> pair = (Pair<?, ?>) other;
        return java.util.Objects.equals(_left, pair._left) && java.util.Objects.equals(_right, pair._right);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(_left, _right);
    }

    private final L _left;
    private final R _right;
}
