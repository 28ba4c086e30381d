package com.sencha.util.functional;

/**
 * A function from one value to another.
 */
public interface Func<I, O> {
    public O map(I item);
}
