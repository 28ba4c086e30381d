/*
 * Parses text into a Long after trimming whitespace; Long.valueOf throws NumberFormatException on
 * non-numeric or out-of-range text.
 */
package com.sencha.util.converters;

/**
 * Converts text to {@code Long}.
 */
public class LongConverter extends ParsingConverter<Long> {
    public LongConverter() {
        super(Long.class);
    }

    @Override
    protected Object parse(String text) {
        return Long.valueOf(text.trim());
    }
}
