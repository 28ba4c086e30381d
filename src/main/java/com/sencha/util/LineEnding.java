package com.sencha.util;

/**
 * A kind of line end; {@link #fixup} rewrites every line end of a text to it.
 */
public enum LineEnding {
    NATIVE(System.getProperty("line.separator")),
    UNIX("\n"),
    WINDOWS("\r\n"),
    CR("\r");

    LineEnding(String ending) {
        _ending = ending;
    }

    public String fixup(String text) {
        return text.replaceAll("\r\n|\r|\n", _ending);
    }

    private final String _ending;
}
