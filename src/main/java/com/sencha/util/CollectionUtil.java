/*
 * Functional helpers over Java collections: callback interfaces, static operations that map,
 * index, filter, transform, intersect and apply over collections, and MonadicList and MonadicMap
 * wrappers that chain those operations. Most static operations build a new ArrayList or HashMap
 * and return it wrapped. The list wrapper's apply, append, reverse and sort_2 act on its own base
 * list and return the same wrapper, so calls can be chained. wrap returns an argument that is
 * already a wrapper as it is.
 */
package com.sencha.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public final class CollectionUtil {
  public static interface Action<T> {
    void process(T item);
  }

  public static interface Action2<T, U> {
    void process(T item, U arg);
  }

  public static interface Filter<T> {
    boolean test(T input);
  }

  public static interface Func<I, O> {
    O map(I input);
  }

  public static interface Func0<O> {
    O call();
  }

  public static interface Func2<I1, I2, O> {
    O map(I1 arg1, I2 arg2);
  }

  public static interface Getter<T> {
    T get();
  }

  /**
   * Unlike Func, a Transformer may add zero, one or several outputs for each input to a shared
   * list. The collection overload runs it over each item in iteration order.
   */
  public static abstract class Transformer<T, U> {
    public abstract void transform(T input, List<U> out);

    public List<U> transform(Collection<? extends T> input) {
      List<U> out = new ArrayList<U>();

      for (T item : input) {
        transform(item, out);
      }

      return out;
    }
  }

  /**
   * transform, filter, intersect, notNull, notNullOrEmpty and copy return wrappers over newly
   * built lists, while apply, append, reverse and sort_2 change _baseList itself.
   */
  public static class MonadicList<T> extends BasicListWrapper<T> {
    public MonadicList(List<T> baseList) {
      super(baseList);
    }

    @Override
    public boolean add(T t) {
      return _baseList.add(t);
    }

    public MonadicList<T> apply(Action<T> proc) {
      CollectionUtil.apply(_baseList, proc);
      return this;
    }

    public <V> MonadicList<T> apply(Action2<T, V> proc, V arg) {
      CollectionUtil.apply(_baseList, proc, arg);
      return this;
    }

    public <U> MonadicList<U> transform(Func<T, U> mapper) {
      return wrap(CollectionUtil.transform(_baseList, mapper));
    }

    public <U> MonadicList<U> transform(Transformer<T, U> transformer) {
      return wrap(CollectionUtil.transform(_baseList, transformer));
    }

    public MonadicList<T> filter(Filter<T> filter) {
      return wrap(CollectionUtil.filter(_baseList, filter));
    }

    public <U> Map<U, T> map(Func<T, U> keyGetter) {
      return CollectionUtil.map(_baseList, keyGetter);
    }

    /**
     * Groups items by the key the getter returns; see the static index for how duplicates are
     * kept.
     */
    public <U> MonadicMap<U, ? extends Collection<T>> index(Func<T, U> keyGetter) {
      return CollectionUtil.index(_baseList, keyGetter);
    }

    public MonadicList<T> intersect(List<T> list) {
      return wrap(CollectionUtil.intersect(_baseList, list));
    }

    public MonadicList<T> append(Collection<T> items) {
      _baseList.addAll(items);
      return this;
    }

    public MonadicList<T> append(T... items) {
      Collections.addAll(_baseList, items);
      return this;
    }

    /**
     * Reverses the base list in place rather than returning a reversed copy.
     */
    public MonadicList<T> reverse() {
      Collections.reverse(_baseList);

      return this;
    }

    /**
     * The copy is shallow: a new ArrayList holding the same element references, so later in-place
     * changes to either list leave the other alone.
     */
    public MonadicList<T> copy() {
      return CollectionUtil.copy(_baseList);
    }

    public MonadicList<T> sort_2(Comparator<T> comparator) {
      Collections.sort(_baseList, comparator);
      return this;
    }

    public Class[] convert(Func<Object, Class> func) {
      throw new UnsupportedOperationException("Not supported yet.");
    }

    public String join(String separator) {
      return StringUtil.join(_baseList, separator);
    }

    public MonadicList<T> notNull() {
      return wrap(CollectionUtil.notNull(_baseList));
    }

    public MonadicList<T> notNullOrEmpty() {
      return wrap(CollectionUtil.notNullOrEmpty(_baseList));
    }
  }

  public static class MonadicMap<K, V> extends BasicMapWrapper<K, V> {
    public MonadicMap(Map<K, V> map) {
      super(map);
    }

    public <U> MonadicMap<K, U> transform(Func<V, U> mapper) {
      return wrap(CollectionUtil.transform(_baseMap, mapper));
    }

    public MonadicMap<K, V> addAll(Map<K, V> map) {
      this.putAll(map);
      return this;
    }
  }

  /**
   * When two items give the same key, the later one in iteration order replaces the earlier. For
   * example, "a", "bb", "cc" keyed by length give {1=a, 2=cc}.
   */
  public static <K, V> MonadicMap<K, V> map(Collection<? extends V> collection, Func<V, K> mapper) {
    Map<K, V> all = new HashMap<K, V>();

    for (V item : collection) {
      K key = mapper.map(item);

      all.put(key, item);
    }

    return wrap(all);
  }

  /**
   * Every item is kept: items sharing a key collect into one list in iteration order. For example,
   * "a", "bb", "cc" keyed by length give {1=[a], 2=[bb, cc]}.
   */
  public static <K, V> MonadicMap<K, ? extends Collection<V>> index(Collection<V> items, Func<V,
                                                                      K> keyGetter) {
    Map<K, MonadicList<V>> map = new HashMap<K, MonadicList<V>>();

    for (V item : items) {
      K key = keyGetter.map(item);
      MonadicList<V> group;

      if (map.containsKey(key)) {
        group = map.get(key);
      } else {
        group = wrap(new ArrayList<V>());
        map.put(key, group);
      }

      group.add(item);
    }

    return wrap(map);
  }

  public static <I, O> MonadicList<O> transform(Collection<? extends I> input, Func<I, O> mapper) {
    List<O> rtn = new ArrayList<O>();

    for (I i : input) {
      O obj = mapper.map(i);

      rtn.add(obj);
    }

    return wrap(rtn);
  }

  /**
   * Keys are kept as they are and only values pass through the mapper; the result is a new
   * HashMap, so the input map is untouched.
   */
  public static <T, U, V> MonadicMap<T, V> transform(Map<T, ? extends U> input, Func<U, V> mapper) {
    Map<T, V> output = new HashMap<T, V>();

    for (Map.Entry<T, ? extends U> i : input.entrySet()) {
      output.put(i.getKey(), mapper.map(i.getValue()));
    }

    return wrap(output);
  }

  /**
   * Keeps input order and duplicates among the items that pass the test.
   */
  public static <T> MonadicList<T> filter(Collection<? extends T> input, Filter<T> filter) {
    List<T> output = new ArrayList<T>();

    for (T t : input) {
      if (filter.test(t)) {
        output.add(t);
      }
    }

    return wrap(output);
  }

  public static <T, U> MonadicList<U> transform(List<? extends T> input,
                                                Transformer<T, U> transformer) {
    return wrap(transformer.transform(input));
  }

  public static <T> MonadicList<T> notNull(Collection<T> input) {
    return filter(input, new Filter<T>() {
      @Override
      public boolean test(T input) {
        return input != null;
      }
    });
  }

  /**
   * Only strings are checked for emptiness; empty collections and other objects pass. For example,
   * [null, "", "x", 0] gives ["x", 0].
   */
  public static <T> MonadicList<T> notNullOrEmpty(Collection<T> input) {
    return filter(input, new Filter<T>() {
      @Override
      public boolean test(T input) {
        if (input == null) {
          return false;
        } else if (input instanceof String) {
          return !StringUtil.isNullOrEmpty((String) input);
        } else {
          return true;
        }
      }
    });
  }

  /**
   * The same collection is returned after each item has been processed, so the call can sit inside
   * an expression.
   */
  public static <T, U extends Collection<? extends T>> U apply(U collection, Action<T> proc) {
    for (T item : collection) {
      proc.process(item);
    }

    return collection;
  }

  public static <T, U extends Collection<? extends T>, V> U apply(
    U collection,
    Action2<T, V> proc,
    V arg) {
    for (T item : collection) {
      proc.process(item, arg);
    }

    return collection;
  }

  /**
   * Declared as List but returns a MonadicList over a fresh ArrayList, so later changes never
   * reach the items array.
   */
  public static <T> List<T> toList(T... items) {
    List<T> list = new ArrayList<T>();

    Collections.addAll(list, items);

    return new MonadicList<T>(list);
  }

  /**
   * A List is passed to MonadicList without copying, so changes made through the wrapper reach the
   * caller's list. Any other collection is first copied into an ArrayList in its iteration order.
   */
  public static <T> MonadicList<T> toList(Collection<T> collection) {
    if (collection instanceof List) {
      List<T> list = (List<T>) collection;

      if (list instanceof MonadicList) {
        return (MonadicList<T>) list;
      } else {
        return new MonadicList<T>(list);
      }
    }
    return new MonadicList<T>(new ArrayList<T>(collection));
  }

  /**
   * Keeps input1's order and duplicates. input2 goes into a HashSet, so membership follows equals
   * and hashCode. For example, [a, b, a, c] with [a, c] gives [a, a, c].
   */
  public static <T> List<T> intersect(Collection<T> input1, Collection<T> input2) {
    final HashSet<T> set = new HashSet<T>();
    set.addAll(input2);

    return filter(input1, new Filter<T>() {
      @Override
      public boolean test(T input) {
        return set.contains(input);
      }
    });
  }

  public static <T> MonadicList<T> wrap(Collection<T> collection) {
    if (collection instanceof MonadicList) {
      return (MonadicList) collection;
    }
    return new MonadicList<T>(toList(collection));
  }

  public static <T> MonadicList<T> wrap(T... items) {
    return new MonadicList<T>(toList(items));
  }

  public static <K, V> MonadicMap<K, V> wrap(Map<K, V> map) {
    if (map instanceof MonadicMap) {
      return (MonadicMap) map;
    }

    return new MonadicMap<K, V>(map);
  }

  /**
   * Drains the enumeration into a plain ArrayList that is not wrapped; the enumeration is used up
   * afterwards.
   */
  public static <T> List<T> toList(Enumeration<T> enumeration) {
    List<T> list = new ArrayList<T>();

    while (enumeration.hasMoreElements()) {
      list.add(enumeration.nextElement());
    }
    return list;
  }

  public static <T> MonadicList<T> copy(Collection<T> collection) {
    return new MonadicList<T>(new ArrayList<T>(collection));
  }

}
