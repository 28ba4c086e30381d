/*
 * Converts any object to a String through toString, or to the null value for null input, but only
 * when the requested target is exactly String.
 */
package com.sencha.util.converters;

import com.sencha.util.BasicTypeConverter;

public class StringConverter extends BasicTypeConverter<String> {
    @Override
    public boolean tryConvert(Object src, Class targetType, Object[] out) {
        if (targetType == String.class) {
            out[0] = src == null ? getNullValue() : src.toString();
            return true;
        }
        return false;
    }
}
