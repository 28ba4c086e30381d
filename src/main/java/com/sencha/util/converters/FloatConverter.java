/*
 * Parses text into a Float after trimming whitespace; Float.valueOf throws NumberFormatException
 * when the text is not a number.
 */
package com.sencha.util.converters;

/**
 * Converts text to {@code Float}.
 */
public class FloatConverter extends ParsingConverter<Float> {
    public FloatConverter() {
        super(Float.class);
    }

    @Override
    protected Object parse(String text) {
        return Float.valueOf(text.trim());
    }
}
