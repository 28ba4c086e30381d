/*
 * Parses trimmed text into a URL and reports malformed text as an IllegalArgumentException that
 * wraps the MalformedURLException, so callers only see unchecked failures.
 */
package com.sencha.util.converters;

import java.net.URL;

/**
 * Converts text to {@code URL}.
 */
public class URLConverter extends ParsingConverter<URL> {
    public URLConverter() {
        super(URL.class);
    }

    @Override
    protected Object parse(String text) {
        try {
            return new URL(text.trim());
        } catch (java.net.MalformedURLException ex) {
            throw new IllegalArgumentException(ex);
        }
    }
}
