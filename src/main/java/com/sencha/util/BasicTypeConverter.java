/*
 * Base for converters. convert hands one-element array kept on the instance to a three-argument
 * tryConvert that subclasses supply. It returns slot 0 when that call succeeds, and raises
 * ExConvert naming the source and target types when it fails.
 */
package com.sencha.util;

import com.sencha.exceptions.ExConvert;

public abstract class BasicTypeConverter<T> implements TypeConverter {
  @Override
  public <T> T convert(Object src, Class<T> targetType) {
    if (!tryConvert(src, targetType, _out)) {
      if (src == null) {
        new ExConvert("Cannot convert 'null' to {0}", targetType.getName()).raise();
      }

      new ExConvert(
        "Cannot convert {0} to {1} (value={2})",
        src.getClass().getName(),
        targetType.getName(),
        src.toString()
      ).raise();
    }

    return (T) _out[0];
  }

  @Override
  public <T> boolean tryConvert(Object src, T[] out) {
    // The target type comes from the array's runtime component type, so passing new Integer[1] as
    // out asks for an Integer.
    return tryConvert(src, out.getClass().getComponentType(), out);
  }

  public T getNullValue() {
    return _nullValue;
  }

  public void setNullValue(T value) {
    _nullValue = value;
  }

  protected BasicTypeConverter() {
  }

  private T _nullValue = null;
  private final Object[] _out = new Object[1];


}
