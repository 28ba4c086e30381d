package com.sencha.util;

/**
 * Turns a value into another of the same type.
 */
public interface Transform<T> {
    public T transform(T value);
}
