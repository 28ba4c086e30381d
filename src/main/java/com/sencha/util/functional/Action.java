package com.sencha.util.functional;

import com.sencha.util.CollectionUtil;

/**
 * A step applied to each item.
 */
public interface Action<T> extends CollectionUtil.Action<T> {
}
