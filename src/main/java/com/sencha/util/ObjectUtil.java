package com.sencha.util;

import java.util.Map;

public class ObjectUtil 
{
    /**
     * Returns the first non-null argument, or null when all are null or none are given.
     */
    public static <T> T notNull(T ... args) 
    {
        for (T arg : args) 
        {
            if (arg != null) return arg;
        }
        return null;
    }
    
    /**
     * Applies source map values and returns the target; if either map is
     * null, returns the other one.
     */
    public static Map<String, Object> apply(
        Map<String, Object> target, Map<String, Object> src) 
    {                            
        if (target == null || src == null) return notNull(target, src); 
        for (Map.Entry<String, Object> e : src.entrySet()) 
        {
            // Source values overwrite equal keys, and target is modified in place.
            target.put(e.getKey(), e.getValue());
        }
        return target;
    }

    /**
     * The value's text, or null for null.
     */
    public static String toString(Object value)
    {
        return toString(value, null);
    }

    public static String toString(Object value, String nullValue)
    {
        return value == null ? nullValue : value.toString();
    }

    /**
     * The value's text, nullValue for null, or emptyValue when the text is empty.
     */
    public static String toString(Object value, String nullValue, String emptyValue)
    {
        String s = toString(value, nullValue);
        return (s != null && s.isEmpty()) ? emptyValue : s;
    }

    /**
     * The value's text, or null when it is null or empty.
     */
    public static String toStringNotEmpty(Object value)
    {
        return toString(value, null, null);
    }

    /**
     * Marks a place where an exception is deliberately ignored.
     */
    public static void ignore(Throwable ex)
    {
    }
}
