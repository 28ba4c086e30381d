package com.sencha.util.converters;

import com.sencha.util.BasicTypeConverter;
import com.sencha.util.DelegatingTypeConverter;

/**
 * Converts text to a constant of any enum type by its name, ignoring case (so "code" and "CODE"
 * both give CODE). Registered as the last resort of the converter, since enum types cannot be
 * listed ahead.
 */
public class EnumConverter extends BasicTypeConverter<Enum> implements DelegatingTypeConverter.Registerable {

    @Override
    public void register(DelegatingTypeConverter converter) {
        converter.setDefaultConverter(this);
    }

    @Override
    public boolean tryConvert(Object src, Class targetType, Object[] out) {
        if (src == null || !targetType.isEnum()) {
            return false;
        }
        String name = src.toString().trim();
        for (Object constant : targetType.getEnumConstants()) {
            if (((Enum) constant).name().equalsIgnoreCase(name)) {
                out[0] = constant;
                return true;
            }
        }
        return false;
    }
}
