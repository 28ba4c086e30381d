/*
 * Parses text into a Double after trimming whitespace; Double.valueOf throws NumberFormatException
 * when the text is not a number.
 */
package com.sencha.util.converters;

/**
 * Converts text to {@code Double}.
 */
public class DoubleConverter extends ParsingConverter<Double> {
    public DoubleConverter() {
        super(Double.class);
    }

    @Override
    protected Object parse(String text) {
        return Double.valueOf(text.trim());
    }
}
