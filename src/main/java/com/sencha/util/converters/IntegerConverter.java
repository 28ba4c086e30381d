/*
 * Parses text into an Integer after trimming whitespace; Integer.valueOf throws
 * NumberFormatException on non-numeric or out-of-range text.
 */
package com.sencha.util.converters;

/**
 * Converts text to {@code Integer}.
 */
public class IntegerConverter extends ParsingConverter<Integer> {
    public IntegerConverter() {
        super(Integer.class);
    }

    @Override
    protected Object parse(String text) {
        return Integer.valueOf(text.trim());
    }
}
