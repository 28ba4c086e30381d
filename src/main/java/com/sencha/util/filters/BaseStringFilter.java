package com.sencha.util.filters;

/**
 * This is an abstract base class for String filters.
 */
public abstract class BaseStringFilter extends Filter<String> {
    /**
     * Determines if the given {@link String} matches this filter.
     */
    @Override
    public abstract boolean test(String obj);
}
