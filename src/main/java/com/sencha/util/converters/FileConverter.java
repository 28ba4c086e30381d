/*
 * Wraps the text as a File path without trimming, so any leading or trailing spaces stay in the
 * path.
 */
package com.sencha.util.converters;

import java.io.File;

/**
 * Converts text to {@code File}.
 */
public class FileConverter extends ParsingConverter<File> {
    public FileConverter() {
        super(File.class);
    }

    @Override
    protected Object parse(String text) {
        return new File(text);
    }
}
