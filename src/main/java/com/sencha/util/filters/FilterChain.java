/*
 * Combines several filters with a logical AND: an object passes only if every member's isIncluded
 * accepts it, so each member's own inclusive or exclusive flag is applied before the chain's.
 * Members are checked in the order they were added, and checking stops at the first rejection.
 */
package com.sencha.util.filters;

import com.sencha.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class FilterChain<T> extends Filter<T> {
    private List<Filter<T>> _filters = new ArrayList<Filter<T>>();

    public FilterChain() {
        setInclusive(true);
    }

    public <U extends Filter<T>> FilterChain(U... filters) {
        setInclusive(true);
        add(filters);
    }

    public FilterChain(List<Filter<T>> filters) {
        setInclusive(true);
        _filters.addAll(filters);
    }

    public FilterChain<T> add(Filter<T>... filters) {
        for (Filter<T> f : filters) {
            _filters.add(f);
        }
        return this;
    }

    public boolean test(T obj) {
        for (Filter f : _filters) {
            if (!f.isIncluded(obj)) {
                return false;
            }
        }
        // An empty chain accepts everything.
        return true;
    }

    @Override
    public Filter<T> append(Filter<T> other) {
        // Unlike the base class, this appends to the chain in place and returns the same chain
        // rather than wrapping it in a nested one.
        return add(other);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("FilterChain:[");
        sb.append(StringUtil.join(_filters, ", "));
        sb.append("]");
        return sb.toString();
    }
}
