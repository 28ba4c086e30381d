package com.sencha.util.http;

import com.sencha.util.JsonUtil;

/**
 * Writes the content as JSON through {@link JsonUtil}, so the type adapters registered there
 * apply. The query parameter {@code pretty=true} indents the output.
 */
public class JsonOutputFormatter implements OutputFormatter {
    /**
     * Default constructor.
     */
    public JsonOutputFormatter() {
    }

    @Override
    public Wrapper wrap(Object content) {
        return new TextOutputFormatter.TextWrapper(JsonUtil.toJson(content, _pretty));
    }

    @Override
    public String getMimeType() {
        return "application/json;charset=UTF-8";
    }

    public void setPretty(boolean pretty) {
        _pretty = pretty;
    }

    private boolean _pretty;
}
