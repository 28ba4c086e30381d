/*
 * Exposes another map as a Map by way of AbstractMap: entrySet returns the wrapped map's own entry
 * set, so size, iteration and the other inherited methods see and change that map.
 */
package com.sencha.util;

import java.util.AbstractMap;
import java.util.Map;
import java.util.Set;

/**
 * A {@link Map} that hands every call on to the map it wraps.
 */
public class BasicMapWrapper<K, V> extends AbstractMap<K, V> {
    public BasicMapWrapper(Map<K, V> baseMap) {
        _baseMap = baseMap;
    }

    @Override
    public Set<Entry<K, V>> entrySet() {
        return _baseMap.entrySet();
    }

    /**
     * Overridden so a lookup uses the wrapped map's own get instead of AbstractMap's scan through
     * entrySet.
     */
    @Override
    public V get(Object key) {
        return _baseMap.get(key);
    }

    @Override
    public boolean containsKey(Object key) {
        return _baseMap.containsKey(key);
    }

    /**
     * AbstractMap's own put throws UnsupportedOperationException, so this override is also what
     * lets putAll work.
     */
    @Override
    public V put(K key, V value) {
        return _baseMap.put(key, value);
    }

    @Override
    public V remove(Object key) {
        return _baseMap.remove(key);
    }

    protected Map<K, V> _baseMap;
}
