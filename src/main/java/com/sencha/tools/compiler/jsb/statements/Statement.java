package com.sencha.tools.compiler.jsb.statements;

import com.sencha.logging.SenchaLogManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Map;

import org.slf4j.Logger;

/**
 * One jsb statement block ("// <debug>" ... "// </debug>"), or the whole text for the top-level
 * statement. Lines of a block whose condition is false are dropped; blocks nest.
 */
public class Statement {
    private static final Logger _logger = SenchaLogManager.getLogger();

    /**
     * Default for whether the "// <x>" and "// </x>" lines themselves are kept in the output.
     */
    public static boolean IncludeDirectiveTags = false;

    /**
     * The parsed opening line of a block: "// <!debug foo=1>" gives type "debug", isInverted true
     * and properties {foo:"1"}.
     */
    public static class Data {
        public String type;
        public boolean isInverted;
        public Map<String, Object> properties;
        public Parser parser;
    }

    /**
     * The top-level statement, which runs to the end of the text and is always enabled.
     */
    public Statement(Parser parser) {
        this(parser, null);
    }

    private Statement(Parser parser, Data data) {
        _parser = parser;
        _data = data;
    }

    public Data getData() {
        return _data;
    }

    /**
     * Reads all lines and returns the text with false blocks removed. Line endings are kept as
     * they were.
     */
    public String parse(BufferedReader reader) throws IOException {
        StringBuilder out = new StringBuilder();
        parseBlock(reader, out, true);
        return out.toString();
    }

    /**
     * Copies lines up to this block's close line (or the end of the text). Lines are written only
     * when the outer block and this one are both enabled.
     */
    private void parseBlock(BufferedReader reader, StringBuilder out, boolean outerEnabled) throws IOException {
        boolean enabled = outerEnabled && (_data == null || evaluate());
        boolean includeTags = _parser.getIncludeDirectiveTags();
        String line;

        while ((line = readLine(reader)) != null) {
            String text = stripLineEnd(line);
            if (_data != null && _parser.isCloseOf(text, this)) {
                if (includeTags && outerEnabled) {
                    out.append(line);
                }
                return;
            }

            Statement.Data data = _parser.isStatement(text) ? _parser.parseStatement(text) : null;
            if (data != null) {
                if (includeTags && enabled) {
                    out.append(line);
                }
                new Statement(_parser, data).parseBlock(reader, out, enabled);
            } else if (enabled) {
                out.append(line);
            }
        }

        if (_data != null && _logger.isDebugEnabled()) {
            _logger.debug("statement block '{}' was not closed", _data.type);
        }
    }

    /**
     * With no properties the type names the condition ("// <debug>"); otherwise every property
     * must hold ("// <if browser=ie>"). An inverted block ("// <!debug>") negates the result.
     */
    private boolean evaluate() {
        boolean result = true;
        if (_data.properties == null || _data.properties.isEmpty()) {
            result = _parser.evaluate(_data.type);
        } else {
            for (Map.Entry<String, Object> prop : _data.properties.entrySet()) {
                result = result && _parser.evaluate(prop.getKey(), prop.getValue());
            }
        }

        if (_logger.isTraceEnabled()) {
            _logger.trace("statement '{}' evaluated to {} (inverted: {})", _data.type, result, _data.isInverted);
        }
        return _data.isInverted ? !result : result;
    }

    /**
     * Reads one line including its line terminator ("\n", "\r\n" or "\r"); null at the end.
     */
    private static String readLine(BufferedReader reader) throws IOException {
        StringBuilder sb = new StringBuilder();
        int c;
        while ((c = reader.read()) != -1) {
            sb.append((char) c);
            if (c == '\n') {
                break;
            }
            if (c == '\r') {
                reader.mark(1);
                int next = reader.read();
                if (next == '\n') {
                    sb.append('\n');
                } else if (next != -1) {
                    reader.reset();
                }
                break;
            }
        }
        return sb.length() == 0 ? null : sb.toString();
    }

    private static String stripLineEnd(String line) {
        int end = line.length();
        while (end > 0 && (line.charAt(end - 1) == '\n' || line.charAt(end - 1) == '\r')) {
            end--;
        }
        return line.substring(0, end);
    }

    private final Parser _parser;

    private final Data _data;
}
