package com.sencha.util.http;

import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;

/**
 * Writes the content as plain text: the text of the content itself or, around another formatter,
 * that formatter's output (so {@code json.txt} shows the JSON as text).
 */
public class TextOutputFormatter implements OutputFormatter {
    /**
     * Creates a formatter that writes the content's string form.
     */
    public TextOutputFormatter() {
        this(null);
    }

    /**
     * Creates a formatter that writes what the given formatter produces.
     *
     * @param inner         The formatter to wrap (possibly {@code null}).
     */
    public TextOutputFormatter(OutputFormatter inner) {
        _inner = inner;
    }

    @Override
    public Wrapper wrap(Object content) {
        if (_inner != null) {
            return _inner.wrap(content);
        }
        // Null content gives an empty body.
        return new TextWrapper((content == null) ? "" : content.toString());
    }

    @Override
    public String getMimeType() {
        return "text/plain;charset=UTF-8";
    }

    /**
     * A piece of text written as UTF-8.
     */
    static class TextWrapper implements PrintWrapper {
        TextWrapper(String text) {
            _text = text;
        }

        @Override
        public int getSize() {
            return _text.getBytes(StandardCharsets.UTF_8).length;
        }

        @Override
        public void writeTo(PrintWriter out) {
            out.write(_text);
            out.flush();
        }

        private final String _text;
    }

    private final OutputFormatter _inner;
}
