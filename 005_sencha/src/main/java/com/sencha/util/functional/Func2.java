package com.sencha.util.functional;

/**
 * A function of two values.
 */
public interface Func2<A, B, R> {
    public R map(A first, B second);
}
