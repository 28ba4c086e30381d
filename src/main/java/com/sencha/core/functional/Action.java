package com.sencha.core.functional;

/**
 * A step called with each value, e.g. each line a process writes.
 */
public interface Action<T> {
    public void call(T value);
}
