package com.sencha.util;

import java.io.Writer;

/**
 * A {@link Writer} that collects what is written in a {@link StringBuilder}.
 */
public class StringBuilderWriter extends Writer {
    public StringBuilder getBuilder() {
        return _builder;
    }

    /**
     * Starts a new, empty builder; the old one is left to whoever holds it.
     */
    public void resetBuilder() {
        _builder = new StringBuilder();
    }

    @Override
    public void write(char[] cbuf, int off, int len) {
        _builder.append(cbuf, off, len);
    }

    @Override
    public void write(String str) {
        _builder.append(str);
    }

    @Override
    public void flush() {
    }

    @Override
    public void close() {
    }

    @Override
    public String toString() {
        return _builder.toString();
    }

    private StringBuilder _builder = new StringBuilder();
}
