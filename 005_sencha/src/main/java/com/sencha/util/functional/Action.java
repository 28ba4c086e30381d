package com.sencha.util.functional;

/**
 * A step applied to each item.
 */
public interface Action<T> {
    public void process(T item);
}
