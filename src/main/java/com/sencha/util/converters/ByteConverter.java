/*
 * Parses text into a Byte after trimming whitespace; Byte.valueOf throws NumberFormatException on
 * non-numeric or out-of-range text.
 */
package com.sencha.util.converters;

/**
 * Converts text to {@code Byte}.
 */
public class ByteConverter extends ParsingConverter<Byte> {
    public ByteConverter() {
        super(Byte.class);
    }

    @Override
    protected Object parse(String text) {
        return Byte.valueOf(text.trim());
    }
}
