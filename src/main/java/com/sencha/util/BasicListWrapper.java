/*
 * Exposes another list as a List by way of AbstractList: the five overridden methods go straight
 * to the wrapped list, and inherited methods such as add(T), contains and iteration are built from
 * them, so they too read and change that list.
 */
package com.sencha.util;

import java.util.AbstractList;
import java.util.List;

/**
 * A {@link List} that hands every call on to the list it wraps.
 */
public class BasicListWrapper<T> extends AbstractList<T> {
    public BasicListWrapper(List<T> baseList) {
        _baseList = baseList;
    }

    @Override
    public T get(int index) {
        return _baseList.get(index);
    }

    @Override
    public int size() {
        return _baseList.size();
    }

    @Override
    public T set(int index, T element) {
        return _baseList.set(index, element);
    }

    /**
     * AbstractList's own version throws UnsupportedOperationException, so this override is what
     * lets the inherited add(T) and addAll work.
     */
    @Override
    public void add(int index, T element) {
        _baseList.add(index, element);
    }

    @Override
    public T remove(int index) {
        return _baseList.remove(index);
    }

    protected List<T> _baseList;
}
