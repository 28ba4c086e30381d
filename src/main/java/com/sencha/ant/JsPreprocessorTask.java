/*
 * Preprocesses one JavaScript file for each source/target pair that BasePreprocessorTask passes to
 * doPreprocess. It reads the source as Unicode, runs it through a statements Parser configured
 * with the options and the directive-tag flag, and writes the result to the target path.
 */
package com.sencha.ant;

import com.sencha.logging.SenchaLogManager;
import com.sencha.tools.compiler.jsb.statements.Parser;
import com.sencha.util.FileUtil;

import java.util.Map;

import org.slf4j.Logger;

public class JsPreprocessorTask extends BasePreprocessorTask {

    private static final Logger _logger = SenchaLogManager.getLogger();

    protected boolean _includeDirectiveTags = true;

    /**
     * Whether directive tags are kept in the output (true by default).
     */
    public void setIncludeDirectiveTags(boolean enable) {
        _includeDirectiveTags = enable;
    }

    public boolean getIncludeDirectiveTags() {
        return _includeDirectiveTags;
    }

    @Override
    protected void doPreprocess(Map<String, Object> options, String fromFile, String toFile) {
        if (_logger.isDebugEnabled()) {
            _logger.debug("Preprocessing js file {} to {}", fromFile, toFile);
        }

        // A new Parser is made for each file, so no parser state carries over from one file to the
        // next.
        Parser p = new Parser();
        p.setIncludeDirectiveTags(_includeDirectiveTags);
        p.setParams(options);

        String data = FileUtil.readUnicodeFile(fromFile);
        data = p.parse(data);

        FileUtil.writeFile(toFile, data);
    }
}
