/*
 * Parses text into a Short after trimming whitespace; Short.valueOf throws NumberFormatException
 * on non-numeric or out-of-range text.
 */
package com.sencha.util.converters;

/**
 * Converts text to {@code Short}.
 */
public class ShortConverter extends ParsingConverter<Short> {
    public ShortConverter() {
        super(Short.class);
    }

    @Override
    protected Object parse(String text) {
        return Short.valueOf(text.trim());
    }
}
