package com.sencha.util.converters;

/**
 * Converts text to {@code Boolean}.
 */
public class BooleanConverter extends ParsingConverter<Boolean> {
    public BooleanConverter() {
        super(Boolean.class);
    }

    @Override
    protected Object parse(String text) {
        return parseBoolean(text);
    }

    private static Boolean parseBoolean(String text) {
        // Only "true" or "false" (any case) are booleans; other text is no boolean at all.
        String value = text.trim();
        if (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("false")) {
            return Boolean.valueOf(value);
        }
        throw new IllegalArgumentException(text);
    }
}
