package com.sencha.util.filters;

import com.sencha.exceptions.BasicException;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * An abstract representation of a generic filter
 */
public abstract class Filter<T> {
    private boolean _inclusive = true;

    /**
     * Tests whether a given {@link Object} <code>val</code> matches the filter criteria.
     *
     * This is the critical method each sub-classed should implement.
     *
     * @param val The object to compare.
     * @return true or false if the object matches the filter criteria.
     */
    public abstract boolean test(T val);

    /**
     * A wrapper around the filter <code>test</code> method that returns the inverse if the filter instance is flagged
     * as exclusive. If inclusive, the return value is the same as test. If exclusive, then it is the logical negation
     * of the return value from <code>test</code>.
     * @param val The object to compare.
     * @return true or false if the object matches the filter criteria.
     */
    public boolean isIncluded(T val) {
        // Exclusive mode negates test(). For example, an exclusive filter whose test() returns
        // true excludes the value.
        return _inclusive == test(val);
    }

    /**
     * Applies the filter to a {@link Collection} and returns the filtered contents as a new {@link List}.
     * @param items The collection of items to filter.
     * @param filter The filter to use.
     * @param <U> The type of the collection.
     * @return The list of all items passed in that matched the filter criteria.
     */
    public static <U> List<U> filter(Collection<U> items, Filter<U> filter) {
        // Always returns a new list in iteration order; an empty input gives an empty list, and
        // the input is not modified.
        List<U> filtered = new ArrayList<>();
        for (U item : items) {
            if (filter.isIncluded(item)) {
                filtered.add(item);
            }
        }
        return filtered;
    }

    /**
     * Applies the filter to an array and returns the filtered contents as a new {@link List}.
     * @param items The array of items to filter.
     * @param filter The filter to use.
     * @param <U> The type of the collection.
     * @return The list of all items passed in that matched the filter criteria.
     */
    public static <U> List<U> filter(U[] items, Filter<U> filter) {
        List<U> filtered = new ArrayList<>();
        for (U item : items) {
            if (filter.isIncluded(item)) {
                filtered.add(item);
            }
        }
        return filtered;
    }

    /**
     * If a filter is "inclusive" then any item for which the filter <code>test()</code> returns true is passed through.
     * If it is "exclusive" then any item for which <code>test()</code> returns true is *not* passed through.
     * @return true if this filter is inclusive.
     */
    public boolean isInclusive() { return _inclusive; }
    /**
     * If a filter is "inclusive" then any item for which the filter <code>test()</code> returns true is passed through.
     * If it is "exclusive" then any item for which <code>test()</code> returns true is *not* passed through.
     * @param inclusive Whether this filter is inclusive.
     * @return this filter.
     */
    public Filter<T> setInclusive(boolean inclusive) {
        _inclusive = inclusive;
        return this;
    }

    /**
     * Combines this filter with another into a {@link FilterChain}.
     * @param other The other filter to merge.
     * @return the new filter chain.
     */
    public Filter<T> append(Filter<T> other) {
        // Builds a new two-member chain here. FilterChain overrides this to add to itself in place
        // instead.
        return new FilterChain<T>(this, other);
    }

    /**
     * Creates a filter that always returns true.
     * @return The filter that will pass everything.
     */
    public static <T> Filter<T> getPassThroughFilter() {
        Filter<T> f = new Filter<T>() {
            public boolean test(T obj) { return true; }
        };
        f._inclusive = true;
        return f;
    }

    /**
     * The wrapped filter receives the canonical path, so its criteria must match full resolved
     * paths, not bare names.
     */
    public static FileFilter getFileNameFilter(final Filter<String> filter) {
        return new FileFilter() {

            public boolean accept(File pathname) {
                try {
                    return filter.isIncluded(pathname.getCanonicalPath());
                }
                catch (Exception e) {
                    throw new BasicException(e, "Failed getting js file list");
                }
            }
        };
    }
}
