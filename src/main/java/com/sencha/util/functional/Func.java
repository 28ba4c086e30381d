package com.sencha.util.functional;

import com.sencha.util.CollectionUtil;

/**
 * A function from one value to another.
 */
public interface Func<I, O> extends CollectionUtil.Func<I, O> {
}
