package com.sencha.util;

/**
 * Something with a name, ordered by it.
 */
public interface Nameable extends Comparable<Nameable> {
    public String getName();
}
