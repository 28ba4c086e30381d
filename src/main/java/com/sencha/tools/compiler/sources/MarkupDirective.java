/*
 * Recognizes directive comments in markup lines such as <!-- <x-compile> --> by giving
 * BaseDirective a pattern that captures the text inside the inner angle brackets; parse calls
 * parseDirective on an instance built without text, and create turns an ExParse into null.
 */
package com.sencha.tools.compiler.sources;

import com.sencha.exceptions.BasicException;
import com.sencha.exceptions.ExParse;
import com.sencha.logging.SenchaLogManager;
import com.sencha.util.RegexUtil;

import java.util.regex.Pattern;

import org.slf4j.Logger;

/**
 * Discovers and processes specially denoted comments embedded in
 * markup files.
 */
public class MarkupDirective extends BaseDirective {
    private static Logger _logger = SenchaLogManager.getLogger();

    /**
     * Construct a new MarkupDirective instance by parsing
     * the specified directive.
     * @param text Directive text
     */
    public MarkupDirective(String text) {
        super(text);
    }

    /**
     * Builds an instance with no directive text; parse uses it only to call parseDirective.
     */
    protected MarkupDirective() {

    }

    /**
     * @inheritDoc
     */
    @Override
    protected Pattern getCommentLineRe() {
        return _commentLineRe;
    }

    @Override
    protected BaseDirective create(String directive) {
        try {
            return new MarkupDirective(directive);
        }
        catch(ExParse ex) {
            if(_logger.isDebugEnabled()) {
                _logger.debug("parse error : {}\n{}", ex.getMessage(), BasicException.stringify(ex));
            }
        }
        // Reached only when the constructor threw ExParse.
        return null;
    }

    /**
     * The comment must fill the whole line; the greedy group keeps any blanks before '>', so "<!--
     * <x-compile  > -->" captures "x-compile  ".
     */
    private static final Pattern _commentLineRe = RegexUtil.getInstance()
    .get("^\\p{Blank}*<\\!\\-\\-\\p{Blank}*<(.*)\\p{Blank}*>\\p{Blank}*\\-\\-\\>\\p{Blank}*$");

    public static MarkupDirective parse(String directive) {
        return (MarkupDirective)(new MarkupDirective()).parseDirective(directive);
    }
}
