package com.sencha.tools.slicer;

import com.sencha.logging.SenchaLogManager;
import com.sencha.util.RegexUtil;
import com.sencha.util.StringUtil;

import java.util.regex.Pattern;

import org.slf4j.Logger;

/**
 * Preprocesses theme CSS: drops the slicer artifacts, i.e. every block fenced by the directive
 * comments <code>/*&lt;slicer&gt;*&#47;</code> and <code>/*&lt;/slicer&gt;*&#47;</code> (each on a
 * line of its own, blocks may nest); every other line is kept as it is.
 */
public class CssDirectiveProcessor
{
    public String parse(String cssText)
    {
        StringBuilder out = new StringBuilder();
        int depth = 0;
        int removed = 0;

        for (String line : StringUtil.normalizeLineEndings(cssText).split("\n", -1)) {
            if (_beginRe.matcher(line).matches()) {
                ++depth;
            } else if (depth > 0 && _endRe.matcher(line).matches()) {
                --depth;
            } else if (depth > 0) {
                ++removed;
            } else {
                out.append(line).append('\n');
            }
        }

        _logger.debug("Removed {} slicer line(s)", removed);

        // split keeps the text after the last line end, so one '\n' too many was appended
        return out.length() > 0 ? out.substring(0, out.length() - 1) : "";
    }

    private static final Logger _logger = SenchaLogManager.getLogger();
    private static final Pattern _beginRe = RegexUtil.getInstance().get("^\\s*/\\*\\s*<slicer>\\s*\\*/\\s*$");
    private static final Pattern _endRe = RegexUtil.getInstance().get("^\\s*/\\*\\s*</slicer>\\s*\\*/\\s*$");
}
