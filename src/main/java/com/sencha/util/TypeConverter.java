/*
 * Declares converting a value to a target type, directly or through boolean-returning tryConvert
 * variants.
 */
package com.sencha.util;

public interface TypeConverter
{
    public <T> T convert(Object value, Class<T> type);
    public boolean tryConvert(Object value, Class type, Object[] converted);
    public <T> boolean tryConvert(Object value, T[] converted);
}
